/*
 * Lazily created singleton that forwards offer-wall calls to one shared OffersWrapper. The static
 * flag is set before the first init attempt, so init runs at most once and a failing init is not
 * retried. Every call catches its exceptions, and only a failed status check is reported to the
 * user, as a toast.
 */
package com.fensabex.weidotaclient;

import android.content.Context;

import com.fensabex.util.UIHelper;

public class OffersWallManager{
    
    static private OffersWallManager instance;
    
    private static OffersWrapper offers = new YoumiOffers();
    private static boolean youmiOffersWallInitialized = false;
    private OffersWallManager() {}
    
    public static OffersWallManager getInstance(){
        if(instance == null){
            instance = new OffersWallManager();
        }
        return instance;
    }

    public void initializeOnce(Context context, String playerId){
        if (!youmiOffersWallInitialized){
            youmiOffersWallInitialized = true;
            try {
            	offers.init(context, playerId);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
    }
    public void showOffers(Context context, int wall){
		try {
			offers.openOffers(context, wall);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    public void checkStatus(Context context){
		try {
			offers.checkStatus(context);
		} catch (Exception e) {
			e.printStackTrace();
			UIHelper.showToast(context, "无法检查积分墙：" + e.getLocalizedMessage());
		}
    }
}
