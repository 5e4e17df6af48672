/*
 * Declares the one permission check that checkers implement, plus a shared logger constant.
 */
package com.dallaria;

import com.dallaria.httpapi.proc.NfApiStringRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface AuthChecker
{
	final Logger logger = LoggerFactory.getLogger(NfApiStringRequest.class);
	

	public abstract boolean hasAuthority(int id);
}
