/*
 * Hands out cached game announcements one at a time and refetches through WeiDota once the cache
 * is used up. The single instance's synchronized methods share one cache and read position among
 * all callers.
 */
package com.fensabex.weidotaclient;

import android.content.Context;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

class AnnounceLoader{

	public static final boolean GET_ANNOUNCE = true;
	public static final int N_EVENTS = 10;
	private static AnnounceLoader singleInstance;

	private List<WeiDota.GameAnnounce> announces;
	private int nextShowIndex = 0;
	private AnnounceLoader() {

	}
	public synchronized static  AnnounceLoader getInstance(){
		if(singleInstance==null){
			singleInstance=new AnnounceLoader();
		}
		return singleInstance;
	}
	/**
	 * Example: with three cached items, calls return items 0, 1 and 2. The fourth call refetches,
	 * passing the old list and its first item's time, and restarts at index 0. Returns null if the
	 * list is still null or empty after the fetch.
	 */
	public synchronized WeiDota.GameAnnounce getNextAnnounce(Context context) throws WeiDota.WeiDotaException {
		if(announces==null||announces.isEmpty()||nextShowIndex>=announces.size()){
			WeiDota weidota = WeiDota.getInstance(context);
			int time=0;
			if(announces!=null&&announces.size()>0){
				time=announces.get(0).time;
			}
			announces =weidota.get_announce(announces,time);
			nextShowIndex=0;
		}
		WeiDota.GameAnnounce announce=null;
		if(announces!=null&&!announces.isEmpty()){
			announce=announces.get(nextShowIndex);
			nextShowIndex++;
		}
		return announce;
	}
	/**
	 * Sorts a copy, so sorting never reorders the list that getNextAnnounce walks.
	 */
	public synchronized List<WeiDota.GameAnnounce> getAllAnnounces() {
		List<WeiDota.GameAnnounce> r;
		if(announces==null){
			r=new Vector<WeiDota.GameAnnounce>(0);	
		}else{
			r=new Vector<WeiDota.GameAnnounce>(announces);
			Collections.sort(r);
		}
		return r;
	}
	
}
