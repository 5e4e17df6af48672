package com.dallaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorvero.bigbrother.common.ITX;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NfAuthCheckerTest {

	/** A USER gets what its "...usr" keys grant (and the ITX globals carry it); an ADMIN gets everything. */
	@Test
	public void userByMapAdminAlways() {
		NfAuthChecker checker = new NfAuthChecker();
		assertFalse(checker.hasAuthority(NfAuthChecker.SEARCH_AUTHORITY));

		Map<String, String> m = new HashMap<>();
		m.put("login_group", "USER");
		m.put("searchusr", "1");
		m.put("setupusr", "0");
		m.put("setupman", "1");
		checker.update(m);
		assertTrue(checker.hasAuthority(NfAuthChecker.SEARCH_AUTHORITY));
		assertFalse(checker.hasAuthority(NfAuthChecker.SETUP_AUTHORITY));
		assertFalse(checker.hasAuthority(NfAuthChecker.PTZ_AUTHORITY));
		assertEquals("USER", ITX.loginGroup);
		assertEquals(1, ITX.searchUsr);

		m = new HashMap<>();
		m.put("login_group", "ADMIN");
		checker.update(m);
		assertTrue(checker.hasAuthority(NfAuthChecker.SETUP_AUTHORITY));
		assertTrue(checker.hasAuthority(NfAuthChecker.PTZ_AUTHORITY));
	}
}
