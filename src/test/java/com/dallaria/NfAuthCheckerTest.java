package com.dallaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dallaria.httpapi.NfApiLiveStatusModel;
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

		ITX.infoModel = "";	// no login_group, and no model of the four kinds: denied
		checker.update(new HashMap<>());
		assertFalse(checker.hasAuthority(NfAuthChecker.SEARCH_AUTHORITY));
	}

	/** The live-status model's "...usr" field 1 grants a USER; an ADMIN gets everything. */
	@Test
	public void jsonUserByFieldAdminAlways() {
		NfApiLiveStatusModel lsm = new NfApiLiveStatusModel();
		lsm.login_group = "USER";
		lsm.searchusr = 1;
		lsm.setupusr = 0;
		NfAuthCheckerJson checker = new NfAuthCheckerJson();
		checker.update(lsm);
		assertTrue(checker.hasAuthority(NfAuthCheckerJson.SEARCH_AUTHORITY));
		assertFalse(checker.hasAuthority(NfAuthCheckerJson.SETUP_AUTHORITY));
		lsm.login_group = "ADMIN";
		assertTrue(checker.hasAuthority(NfAuthCheckerJson.SETUP_AUTHORITY));
	}
}
