/*
 * Serializable holder for a solo search result and a win count.
 */
package com.fensabex.weidotaclient;

import java.io.Serializable;

import com.fensabex.weidotaclient.WeiDota.SoloSearchResult;

class SoloState implements Serializable {
	private static final long serialVersionUID = 1L;
	
	SoloSearchResult ssr = null;
	int wins = 0;
}
