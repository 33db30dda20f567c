/*
 * Shows a shop screen with five tabbed grids of goods for sale, plus a strip of the player's own
 * equipment and inventory slots. The shop list is held in a shared GameCacheValue.
 * DownloadItemsTask fills that value, and refreshItemRunner, registered on it, splits the items
 * into one list per tab and notifies the grid adapters. GameClient "me changed" callbacks update
 * the gold and score text and rebuild the slot strip through loadMyItems and setupItemIcons. A
 * long click marks a slot, the next click moves that item to the clicked slot, and Back clears the
 * mark.
 */
package com.fensabex.weidotaclient;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.SimpleAdapter.ViewBinder;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TableRow;
import android.widget.TextView;

import com.fensabex.util.ActivityUtil;
import com.fensabex.util.ProgressAsyncTask;
import com.fensabex.util.UIHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.Vector;

public class ShopActivity extends GameActivity implements
AdapterView.OnItemClickListener, Refreshable, OnClickListener {

	private Timer delayedToastTimer;
	/**
	 * Public key for an intent extra naming a shop type; nothing in this class reads it.
	 */
	public static final String EXTRA_SHOP_TYPE = "com.fensabex.weidotaclient.ShopActivity.ShopType";
	
	/**
	 * One grid per tab, each backed by the list of maps of the same category declared below.
	 */
	private GridView usingitemgrid;
	private GridView equgrid;
	private GridView amugrid;
	private GridView scrogrid;
	private GridView giftgrid;

	/**
	 * Shared by all five adapters, so it must exist before makeAdapter is first called in
	 * onCreate.
	 */
	private ViewBinder itemGridViewBinder;
	/**
	 * Rebuilds the five grid lists from the cached shop items; registered on NV_GOLD_SHOP_ITEMS in
	 * onCreate.
	 */
	private Runnable refreshItemRunner;
	/**
	 * Reloads the slot strip on the UI thread; attached in onStart and detached in onStop, so it
	 * only acts while the screen is visible.
	 */
	private Runnable onMeChanged;	
	// Registered in onCreate with refreshItemRunner, both deregistered in onDestroy.
	private Runnable onGoldChanged;
	/**
	 * Slot views in position order: index i holds slot position i+1, equipment slots first and
	 * then inventory cells.
	 */
	private Vector<ItemView> itemIcons;
	
	/**
	 * Twelve fixed equipment slot views from the layout; setupItemIcons shows the first equip_size
	 * of them and hides the rest.
	 */
	private ItemView itemIcon1;
	private ItemView itemIcon2;
	private ItemView itemIcon3;
	private ItemView itemIcon4;
	private ItemView itemIcon5;
	private ItemView itemIcon6;
	private ItemView itemIcon7;
	private ItemView itemIcon8;
	private ItemView itemIcon9;
	private ItemView itemIcon10;
	private ItemView itemIcon11;
	private ItemView itemIcon12;
	
	/**
	 * Placeholder shown after the last open equipment slot; clicking it tells the level at which
	 * the next slot opens.
	 */
	private IconView equipEndIcon;
	/**
	 * Built once from the shop list and appended after the inventory cells as a shortcut to that
	 * item's details.
	 */
	private ItemView fastExpandInvIcon;
	
	private TableRow equipRow1;
	private TableRow equipRow2;
	
	private TableRow invRow1;
	private TableRow invRow2;
	
	private HeadbarManager headbarManager;
	
	private TabSpec itemTab;
	private TabSpec equTab;
	private TabSpec scroTab;
	private TabSpec amuTab;
	private TabSpec giftTab;
	private TabHost tabHost;
	private static final String TAB_ITEM="item";
	private static final String TAB_EQU="equ";
	private static final String TAB_SCRO="scro";
	private static final String TAB_AMU="amu";
	private static final String TAB_GIFT = "gift";
	/**
	 * True while a DownloadItemsTask runs; reported through refreshing().
	 */
	private boolean refreshing;
	
	protected ActivityUtil au = new ActivityUtil(this);

	/**
	 * Each map has the keys "ItemImage" (icon name), "ItemText" (name) and "ItemPrice" (the whole
	 * Item object, which the binder and onItemClick read back).
	 */
	private ArrayList<HashMap<String, Object>> lstImageUsingItem = new ArrayList<HashMap<String, Object>>();// 存放商店中各物品的图像ID
	private ArrayList<HashMap<String, Object>> lstImageAmItem = new ArrayList<HashMap<String, Object>>();// 存放商店中各物品的图像ID
	private ArrayList<HashMap<String, Object>> lstImageEquItem = new ArrayList<HashMap<String, Object>>();
	private ArrayList<HashMap<String, Object>> lstImageScroItem = new ArrayList<HashMap<String, Object>>();
	private ArrayList<HashMap<String, Object>> lstImageGiftItem = new ArrayList<HashMap<String, Object>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.shop);

		tabHost = (TabHost)findViewById(android.R.id.tabhost);
		tabHost.setup();
		
		itemTab= tabHost.newTabSpec(TAB_ITEM).setIndicator("道具").setContent(R.id.item_tab0);
		tabHost.addTab(itemTab);
		equTab = tabHost.newTabSpec(TAB_EQU).setIndicator("装备").setContent(R.id.equ_tab1);
		tabHost.addTab(equTab);
		scroTab= tabHost.newTabSpec("amu").setIndicator("卷轴").setContent(R.id.scro_tab2);
		tabHost.addTab(scroTab);
		amuTab = tabHost.newTabSpec("scro").setIndicator("护符").setContent(R.id.am_tab3);
		tabHost.addTab(amuTab);
		giftTab = tabHost.newTabSpec(TAB_GIFT).setIndicator("礼包").setContent(R.id.gift_tab4);
		tabHost.addTab(giftTab);
		
		// Forces every tab indicator to a height of 50 pixels.
		int count=tabHost.getTabWidget().getChildCount();
		for(int i=0;i<count;i++){
			View v=tabHost.getTabWidget().getChildTabViewAt(i);
			v.getLayoutParams().height =50;
		}
		
		headbarManager = new HeadbarManager(this);		
		headbarManager.setTitle("商店");
		headbarManager.setSubTitle( "点击购买物品...");		

		equipRow1 = (TableRow) findViewById(R.id.EquipRow1);
		equipRow2 = (TableRow) findViewById(R.id.EquipRow2);
		
		itemIcon1 = (ItemView) findViewById(R.id.ShopMyItem1);
		itemIcon2 = (ItemView) findViewById(R.id.ShopMyItem2);
		itemIcon3 = (ItemView) findViewById(R.id.ShopMyItem3);
		itemIcon4 = (ItemView) findViewById(R.id.ShopMyItem4);
		itemIcon5 = (ItemView) findViewById(R.id.ShopMyItem5);
		itemIcon6 = (ItemView) findViewById(R.id.ShopMyItem6);
		itemIcon7 = (ItemView) findViewById(R.id.ShopMyItem7);
		itemIcon8 = (ItemView) findViewById(R.id.ShopMyItem8);
		itemIcon9 = (ItemView) findViewById(R.id.ShopMyItem9);
		itemIcon10 = (ItemView) findViewById(R.id.ShopMyItem10);
		itemIcon11 = (ItemView) findViewById(R.id.ShopMyItem11);
		itemIcon12 = (ItemView) findViewById(R.id.ShopMyItem12);
		
		invRow1 = (TableRow) findViewById(R.id.ShopInvRow1);
		invRow2 = (TableRow) findViewById(R.id.ShopInvRow2);
		

		usingitemgrid = (GridView) findViewById(R.id.itemgrid);
		equgrid = (GridView) findViewById(R.id.equgrid);
		amugrid = (GridView) findViewById(R.id.amgrid);
		scrogrid = (GridView) findViewById(R.id.scrogrid);
		giftgrid = (GridView) findViewById(R.id.giftgrid);
		
		itemGridViewBinder = new SimpleAdapter.ViewBinder() {
			
			@Override
			public boolean setViewValue(View view, Object data,
					String textRepresentation) {
				// Icon views are bound from the string form of "ItemImage"; the name and price
				// views are matched by id.
				if (IconView.class.isInstance(view)) {
					IconView icon = (IconView) view;
					icon.setIcon(textRepresentation);
				} else if (view.getId() == R.id.shopitemname) {
					String text = (String) data;
					((TextView) view).setText(text);
				} else if (view.getId() == R.id.shopitemprice) {
					// "ItemPrice" holds the Item itself rather than a number, so the binder can
					// build the label and pick a colour.
					WeiDota.Item item = (WeiDota.Item) data;
					TextView tv = (TextView) view;
					
					tv.setText(itemPriceDesc(item));
					
					// A price of -1 means the item cannot be bought with that currency. The colour
					// is "enough" if either currency covers it. For example, gold 80 with price
					// 100 but score 50 with score price 30 still shows the "enough" colour.
					if ((item.price != -1 && hasEnoughGoldFor(item)) || 
							(item.score != -1 && hasEnoughScoreFor(item))) {
						tv.setTextColor(getResources().getColor(R.color.has_enough_gold));
					} else {
						tv.setTextColor(getResources().getColor(R.color.not_enough_gold));
					}
				} else {
					// Returning false lets SimpleAdapter apply its default binding to any other
					// view.
					return false;
				}
				
				return true;
			}
				
		};
		SimpleAdapter usingItemsAdapter = makeAdapter(lstImageUsingItem);
		usingitemgrid.setAdapter(usingItemsAdapter);
		
		SimpleAdapter amAdapter = makeAdapter(lstImageAmItem);
		amugrid.setAdapter(amAdapter);

		SimpleAdapter scroAdapter = makeAdapter(lstImageScroItem);
		scrogrid.setAdapter(scroAdapter);
		
		SimpleAdapter equAdapter = makeAdapter(lstImageEquItem);
		equgrid.setAdapter(equAdapter);

		SimpleAdapter giftAdapter = makeAdapter(lstImageGiftItem);
		giftgrid.setAdapter(giftAdapter);
		
		refreshItemRunner = new Runnable() {
			@Override
			public void run() {				
				List<WeiDota.Item> sellingItems = getSellingItems();
				
				// A null list means nothing is cached yet; the adapters are invalidated instead of
				// cleared.
				if (sellingItems != null) {
					lstImageUsingItem.clear();
					lstImageAmItem.clear();
					lstImageScroItem.clear();
					lstImageEquItem.clear();
					lstImageGiftItem.clear();

					for (WeiDota.Item item : sellingItems) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("ItemImage", WeiDota.getItemIconName(item));
						map.put("ItemText", item.name);
						map.put("ItemPrice", item);
						
						// The checks are ordered: a name matching several rules goes to the first
						// one. Amulet words ("护符", "印记") win over the "卷轴" and "礼包" suffixes. Only
						// items matching none of them are split by is_using_item into the item and
						// equipment tabs.
						if (item.name.contains("护符") || item.name.contains("印记")) {
							lstImageAmItem.add(map);
						} else if (item.name.endsWith("卷轴")) {
							lstImageScroItem.add(map);
						} else if (item.name.endsWith("礼包")) {
							lstImageGiftItem.add(map);
						} else if (item.is_using_item()) {						
							lstImageUsingItem.add(map);							
						} else {
							lstImageEquItem.add(map);
						}
					}
					// 这个函数用来通知GridView你数据源的内容已经改变了，可以更新显示了
					usingItemsAdapter.notifyDataSetChanged();
					amAdapter.notifyDataSetChanged();
					scroAdapter.notifyDataSetChanged();
					equAdapter.notifyDataSetChanged();
					giftAdapter.notifyDataSetChanged();
				} else {
					usingItemsAdapter.notifyDataSetInvalidated();
					amAdapter.notifyDataSetInvalidated();
					scroAdapter.notifyDataSetInvalidated();
					equAdapter.notifyDataSetInvalidated();
					giftAdapter.notifyDataSetInvalidated();
				}
				
			}			
		};		
		
		// Ties refreshItemRunner to changes of the cached shop list; onDestroy deregisters it.
		GameCacheValue.register(NV_GOLD_SHOP_ITEMS, List.class, refreshItemRunner);			
		
		// Click handlers and onMeChanged are only set up when a GameClient exists. Without one the
		// grids stay inert and onMeChanged stays null.
		if (GameClient.getInstance() != null) {		
			GameClient.getInstance().setRunnableOnMeChanged(
					onGoldChanged = new Runnable() {
						@Override
						public void run() {
							// The callback may arrive off the UI thread, so the view update is
							// posted to it.
							ShopActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									WeiDota.Player me = GameClient.me();
									if (me != null) {
										TextView tv = ((TextView)ShopActivity.this.findViewById(R.id.tvShopMyGold));
										tv.setText(String.format("金币 $%d，积分%d点", me.gold, me.score));
									}
								}
							});
						}
					}
					);
					
			usingitemgrid.setOnItemClickListener(this);
			amugrid.setOnItemClickListener(this);
			scrogrid.setOnItemClickListener(this);
			equgrid.setOnItemClickListener(this);
			giftgrid.setOnItemClickListener(this);
			
			onMeChanged = new Runnable() {
				public void run() {
					ShopActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							ShopActivity.this.loadMyItems();
						}
					});
				}
			};
		} // end of if
	}

	
	/**
	 * Binds the three map keys to the icon, name and price views of R.layout.shopitem through the
	 * shared binder. The adapter keeps the passed list, so later clear and add calls on it show up
	 * after notifyDataSetChanged.
	 */
	private SimpleAdapter makeAdapter(ArrayList<HashMap<String, Object>> items) {
		assert(itemGridViewBinder != null);
		// 载入Adapter
		SimpleAdapter res = new SimpleAdapter(ShopActivity.this, 
				items,// listItem数据源
				R.layout.shopitem,// 显示layout的XML 
				new String[] { "ItemImage", // 图像
						"ItemText", "ItemPrice"}, // 文字
				new int[] {  
				R.id.shopitemicon, 
				R.id.shopitemname,R.id.shopitemprice});// layout的XML文件里面,对应显示的各个控件ID
		res.setViewBinder(itemGridViewBinder);
		return res;
	}

	/**
	 * Rebuilds the slot views only when their count no longer equals equip_size + inv_size(), then
	 * clears every slot and refills it from me.items by position.
	 */
	protected void loadMyItems() {
		WeiDota.Player me = GameClient.me();
		if(me != null) {
			if(itemIcons == null || itemIcons.size() != (me.equip_size+me.inv_size())) {
				setupItemIcons(me);
			} // if
			
			clearMyItems();
			
			for (WeiDota.Item item : me.items) {
				// Items whose pos is outside 1..slot count are skipped, so they never index past
				// itemIcons.
				if (item.pos >= 1 && item.pos <= itemIcons.size()) {
					ItemView icon = itemIcons.get(item.pos-1);
					icon.setItem(item);
				}
			} // for
			
			for(int i = 0; i < itemIcons.size(); ++i) {
				final int pos = i + 1;
				ItemView icon = itemIcons.get(i);
				
				// Only the slot whose 1-based position equals highlightingPos is highlighted; -1
				// clears them all.
				if(highlightingPos == -1) {
					icon.setHightlight(false);
				} else {
					if(pos == highlightingPos) {
						icon.setHightlight(true);
					} else {
						icon.setHightlight(false);
					}
				}
			} // for
		} // if 
	}
	
	/**
	 * Lays out slots in order: visible fixed equipment views, an optional end placeholder, fresh
	 * inventory cells, and an optional shortcut icon. It then wires click and long-click handlers
	 * by 1-based position.
	 */
	private void setupItemIcons(WeiDota.Player me) {
		final int rowHeight = UIHelper.getPixels(this, 50);
		
		final TableRow.LayoutParams cellParams = new TableRow.LayoutParams(rowHeight, rowHeight);

		
		if(itemIcons == null) {
			// Capacity is sized to the expected slot count, and the Vector is reused on later
			// rebuilds.
			itemIcons = new Vector<ItemView>(me.equip_size + me.inv_size());
		} // if
		
		itemIcons.clear();
		
        // 实例化列表
        if(me.equip_size >= 1) {
			itemIcons.add(itemIcon1);
			itemIcon1.setVisibility(View.VISIBLE);
        } else {
        	itemIcon1.setVisibility(View.GONE);
        } // if
        
        if(me.equip_size >= 2) {
			itemIcons.add(itemIcon2);
			itemIcon2.setVisibility(View.VISIBLE);
        } else {
        	itemIcon2.setVisibility(View.GONE);
        } // if
        
        if(me.equip_size >= 3) {
			itemIcons.add(itemIcon3);
			itemIcon3.setVisibility(View.VISIBLE);
        } else {
        	itemIcon3.setVisibility(View.GONE);
        } // if
        
        if(me.equip_size >= 4) {
			itemIcons.add(itemIcon4);
			itemIcon4.setVisibility(View.VISIBLE);
        } else {
        	itemIcon4.setVisibility(View.GONE);
        } // if
        
        if(me.equip_size >= 5) {
			itemIcons.add(itemIcon5);
			itemIcon5.setVisibility(View.VISIBLE);
        } else {
        	itemIcon5.setVisibility(View.GONE);
        } // if
        
        if(me.equip_size >= 6) {
			itemIcons.add(itemIcon6);
			itemIcon6.setVisibility(View.VISIBLE);
        } else {
        	itemIcon6.setVisibility(View.GONE);
        } // if
        
        if(me.equip_size >= 7) {
			itemIcons.add(itemIcon7);
			itemIcon7.setVisibility(View.VISIBLE);
        } else {
        	itemIcon7.setVisibility(View.GONE);
        } // if
        
        if(me.equip_size >= 8) {
			itemIcons.add(itemIcon8);
			itemIcon8.setVisibility(View.VISIBLE);
        } else {
        	itemIcon8.setVisibility(View.GONE);
        } // if
        
        if(me.equip_size >= 9) {
			itemIcons.add(itemIcon9);
			itemIcon9.setVisibility(View.VISIBLE);
        } else {
        	itemIcon9.setVisibility(View.GONE);
        } // if
        
        if(me.equip_size >= 10) {
			itemIcons.add(itemIcon10);
			itemIcon10.setVisibility(View.VISIBLE);
        } else {
        	itemIcon10.setVisibility(View.GONE);
        } // if
        
        if(me.equip_size >= 11) {
			itemIcons.add(itemIcon11);
			itemIcon11.setVisibility(View.VISIBLE);
        } else {
        	itemIcon11.setVisibility(View.GONE);
        } // if
        
        if(me.equip_size >= 12) {
			itemIcons.add(itemIcon12);
			itemIcon12.setVisibility(View.VISIBLE);
        } else {
        	itemIcon12.setVisibility(View.GONE);
        }
                

        // The end placeholder appears only when fewer than all twelve equipment slots are open. On
        // a rebuild it is first detached from its current row so it can be added again.
        if(me.equip_size < 12) {
        	// 获取下一个装备栏位置的结束图标
        	if(equipEndIcon == null) {
        		equipEndIcon = new IconView(this, "@drawable/empty");
        		equipEndIcon.setLayoutParams(
        				new TableRow.LayoutParams(
        						UIHelper.getPixels(this, 50), UIHelper.getPixels(this,50)));
        	} else {
        		((TableRow)equipEndIcon.getParent()).removeView(equipEndIcon);
        	}        	
        	
        	// The row is chosen by parity of equip_size. For example, with 3 open slots the
        	// placeholder goes into equipRow2.
        	if((me.equip_size % 2) == 0) {
        		equipRow1.addView(equipEndIcon);
        	} else {
        		equipRow2.addView(equipEndIcon);
        	}
        	equipEndIcon.setOnClickListener(this);
        } // if

        // Clearing both rows also drops the shortcut icon, which is re-added at the end.
        invRow1.removeAllViews();
        invRow2.removeAllViews();
        
        for(int i = 0; i < me.inv_size(); ++i) {
        	ItemView iv = new ItemView(this, (WeiDota.Item)null);

			// Inventory cells alternate rows: even indexes go to invRow1 and odd ones to invRow2.
			// With inv_size 5, invRow1 gets cells 0, 2 and 4 and invRow2 gets 1 and 3.
			if (i % 2 == 0) {
				invRow1.addView(iv, cellParams);
			} else {
				invRow2.addView(iv, cellParams);
			}
        	
        	itemIcons.add(iv);
        }
        
        for(int i = 0; i <itemIcons.size(); ++i) {
        	// The position is captured per iteration so each handler reports its own slot, from 1
        	// to itemIcons.size().
        	final int pos = i+1;

    		itemIcons.get(i).setOnClickListener(new OnClickListener() {					
				@Override
				public void onClick(View v) {					
					onClickMyItem(pos);					
				}
			});
        	itemIcons.get(i).setOnLongClickListener(new OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					onLongClickMyItem(pos);
					return true;
				}
			});
        }

        // ---- 添加一个快速扩充容量的按钮（物品为工匠之锤) ----
        if(fastExpandInvIcon == null) {
        	// The shortcut is found by exact item name in the cached shop list. If that list is
        	// not cached yet, no shortcut is built during this setup.
        	List<WeiDota.Item> sellingItems = getSellingItems();
        	if(sellingItems != null) {
        		WeiDota.Item _expandInvItem = null;
        		for(WeiDota.Item item : sellingItems) {
        			if(item.name.equals("工匠之锤")) {
        				_expandInvItem = item;
        				break;
        			}
        		}
        		if(_expandInvItem != null) {
        			final WeiDota.Item expandInvItem = _expandInvItem;
        			fastExpandInvIcon = new ItemView(this, expandInvItem);
        			fastExpandInvIcon.setShowMark(false);
        			
        			
        			fastExpandInvIcon.setOnClickListener(new View.OnClickListener() {						
						@Override
						public void onClick(View view) {
							GameClient.showItemDetails( ShopActivity.this, expandInvItem, null );							
						}
					});
        		} //if
        	} //if
        } //if
        
        if(fastExpandInvIcon!= null) {
        	// Continues the row alternation. With inv_size 5, the shortcut lands in invRow2 as the
        	// sixth cell.
        	if(me.inv_size() % 2 == 0) {
        		invRow1.addView(fastExpandInvIcon, cellParams);
        	} else {
        		invRow2.addView(fastExpandInvIcon, cellParams);
        	} // if
        } // if
	}

	/**
	 * 1-based position of the slot marked for a move, or -1 when none is marked.
	 */
	private int highlightingPos = -1;
	
    /**
     * With a slot marked, this click is the move target and the mark is cleared first. Otherwise
     * it shows the details of the item at this position, if there is one.
     */
    protected void onClickMyItem(int pos) {
    	if(highlightingPos != -1) {
    		int from = highlightingPos;
    		highlightingPos = -1;
    		moveMyItem( from, pos );
   		} else {
    		WeiDota.Player me = GameClient.me();
            if(me != null) {
    			for(WeiDota.Item item : me.items) {
    				if (item.pos == pos) {
    					GameClient.showItemDetails(this, item, null);
    					break;
    				} //if
    			} // for
            } // if
    	} // if
	}

    private void moveMyItem(int from, int to) {
    	// Clicking the marked slot again cancels the move and only redraws to remove the
    	// highlight.
    	if(from != to) {
   	       GameClient.moveItem(this, from, to);
    	} else {
    		loadMyItems();
    	} //if
    }
	
	/**
	 * Marks a slot for moving only if an item occupies it; long clicks on empty slots do nothing.
	 */
	protected void onLongClickMyItem(int pos) {
		WeiDota.Player me = GameClient.me();
        if(me != null) {
			for(WeiDota.Item item : me.items) {
				if (item.pos == pos) {
					highlightingPos = pos;
					loadMyItems();
					break;
				} //if
			} // for
        } // if
	}

	/**
	 * Resets every slot view to empty with its label hidden, before loadMyItems puts the current
	 * items back.
	 */
	private void clearMyItems() {
        for(ItemView icon : itemIcons) {
        	icon.setItem(null);
        	icon.showLabel(false);
        } // for
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// Skips callback registration and the fetch when the activity is closing or no player is
		// loaded.
		if( isFinishing() || GameClient.me() == null ) {
			return;
		} // if

		
		GameClient.getInstance().setRunnableOnMeChanged(onMeChanged);
		
		// Downloads the shop list only when nothing is cached, so an existing list is reused.
		if(this.getSellingItems() == null) {
			refresh();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
			
		if(delayedToastTimer != null) {
			delayedToastTimer.cancel();
		} // if
		
		// Detaches onMeChanged so the slot strip is not reloaded while the screen is stopped.
		GameClient.getInstance().clearRunnableOnMeChanged(onMeChanged);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaches the refresh runner so later cache updates stop touching this activity's
		// adapters.
		GameCacheValue.get(NV_GOLD_SHOP_ITEMS, List.class).deregister(refreshItemRunner);
		GameClient.getInstance().clearRunnableOnMeChanged(onGoldChanged);
	}
	
	/**
	 * Fetches the shop list off the UI thread with a progress message and stores the result in the
	 * shared cache.
	 */
	class DownloadItemsTask extends ProgressAsyncTask<Void, Void, List<WeiDota.Item>>  {
		public DownloadItemsTask(Context context) {
			super(context, "正在获取商店物品...");
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			refreshing = true;
		}		

		@Override
		protected List<WeiDota.Item> doInBackground(Void... args) {
			List<WeiDota.Item> items = null;

			// On any exception the task is cancelled through ProgressAsyncTask, and items stays
			// null.
			try {				
				WeiDota weidota = WeiDota.getInstance(getContext());				
				items = weidota.list_shop();
			} 
			catch (Exception e) {
				cancel(e, false);
			}
			return items;
		}

		@Override
		protected void onPostExecute(List<WeiDota.Item> result) {
			super.onPostExecute(result);
			au.showToast("获得最新商店物品！ ");
			
			// Storing the list into the cache value that refreshItemRunner is registered on is how
			// the grids learn about new data.
			GameCacheValue.set(NV_GOLD_SHOP_ITEMS, List.class, result);

			refreshing = false;				
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Clears the flag on the cancel path as well, so refreshing() does not stay true after
			// a failed fetch.
			refreshing = false;
		}
	}
	
	
	static final String NV_GOLD_SHOP_ITEMS = "GoldShopItems";
	@SuppressWarnings("unchecked")
	private List<WeiDota.Item> getSellingItems() {		
		// Returns the cached shop list, which is null until a download has stored one.
		return (List<WeiDota.Item>)GameCacheValue.get(NV_GOLD_SHOP_ITEMS, List.class).value();
	}
	

	
	/**
	 * Builds the price label, where -1 means "not sold for this currency". For example, price 100
	 * and score 20 gives "$100/20积分"; price -1 and score 20 gives "20积分"; items that are not
	 * shop-enabled or have both at -1 are marked as not buyable.
	 */
	private static String itemPriceDesc(WeiDota.Item item) {
		String priceStr;
		if(!item.shopenable) {
			priceStr = "无法购买";
		} else if (item.price != -1 && item.score != -1) {
			priceStr = "$"+item.price+"/"+item.score+"积分";
		} else if (item.price != -1){
			priceStr = "$"+item.price;
    	} else if (item.score != -1){
    		priceStr = item.score+"积分";
    	} else {
			priceStr = "无法购买";
    	}
		
		return priceStr;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int index, long id) {

		ArrayList<HashMap<String, Object>> gridData = null;
		
		// Picks the backing list by the id of the clicked grid, so index lines up with the adapter
		// row.
		switch (parent.getId()) {
		case R.id.itemgrid:
			gridData = lstImageUsingItem;
			break;
		case R.id.equgrid:
			gridData = lstImageEquItem;
			break;
		case R.id.scrogrid:
			gridData = this.lstImageScroItem;
			break;
		case R.id.amgrid:
			gridData = this.lstImageAmItem;
			break;
		case R.id.giftgrid:
			gridData = this.lstImageGiftItem;
			break;
		} // switch
		
		// The size check guards against a click on a row that no longer exists after the lists
		// were rebuilt.
		if (gridData != null && gridData.size() > index) {
			WeiDota.Player me = GameClient.me();
			if( me != null) {
				 WeiDota.Item clickItem = (WeiDota.Item)gridData.get(index).get("ItemPrice");
				 this.notifyClickItem(clickItem);
			} // if
		} // if
		
	}

	private void notifyClickItem(final WeiDota.Item item) {	
		GameClient.showItemDetails(this, item, null);
	}

	/**
	 * Returns false when no player is loaded, so the price then shows the "not enough" colour.
	 */
	private boolean hasEnoughGoldFor(WeiDota.Item item) {
		boolean res = false;
		WeiDota.Player me = GameClient.me();
		if (me != null) {
			res = me.gold >= item.price;
		}
		return res;
	}

	private boolean hasEnoughScoreFor(WeiDota.Item item) {
		boolean res = false;
		WeiDota.Player me = GameClient.me();
		if (me != null) {
			res = me.score >= item.score;
		}
		return res;
	}

	@Override
	protected void onResume() {
		super.onResume();
		
	}	
	

	@Override
	public void refresh() {
		// Each call starts a new download task; nothing here stops overlapping calls.
		new DownloadItemsTask(this).execute();
	}


	@Override
	public boolean refreshing() {
		return refreshing;
	}


	@Override
	public void onClick(View v) {
		// Only the equipment end placeholder is routed here; slot views have their own listeners.
		if(v == equipEndIcon) {
			this.tellWhenNextItemSlotComes();
		}
	}


	private void tellWhenNextItemSlotComes() {
		WeiDota.Player me = GameClient.me();
		// Rounds the level up to the next multiple of 50 strictly above it. For example, level 37
		// gives (87/50)*50 = 50, and level 50 gives (100/50)*50 = 100.
		int nextLv = ((me.lv + 50)/50)*50;		
		
    	UIHelper.showToast(this, "下一个物品栏位置将在英雄等级达到"+nextLv+"时自动开放，努力升级吧！");
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = false;
		
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// While a slot is marked, Back only cancels the move and consumes the key instead
				// of leaving the screen.
				if (highlightingPos != -1) {
					res = true;
					highlightingPos = -1;
					loadMyItems();
				} else {
					res = super.onKeyDown(keyCode, event);
				}
			} else {
				res = super.onKeyDown(keyCode, event);
			}
		} else {
			res = super.onKeyDown(keyCode, event);
		}
		return res;
	}

}
