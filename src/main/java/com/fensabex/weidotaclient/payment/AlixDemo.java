package com.fensabex.weidotaclient.payment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fensabex.util.UIHelper;
import com.fensabex.weidotaclient.GameActivity;
import com.fensabex.weidotaclient.OffersWallManager;
import com.fensabex.weidotaclient.R;
import com.fensabex.weidotaclient.WeiDota;

import java.util.List;

/**
 * The points shop (积分商城): lists the packs of Products and pays for the chosen one through the
 * Alipay secure payer; its three buttons open the Youmi, Mumayi and Domob offers walls. The game
 * server credits a pack once Alipay has told it of the payment, so this screen only reports how the
 * payment went.
 */
public class AlixDemo extends GameActivity implements AdapterView.OnItemClickListener {
	private List<ProductListAdapter.ProductDetail> products;

	private final Handler payHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			if (msg.what == AlixId.RQF_PAY) {
				if (MobileSecurePayer.PAID.equals(msg.obj))
					UIHelper.showAlert(AlixDemo.this, "支付成功", "支付宝已收款，充值将在服务器确认后到账。");
				else
					UIHelper.showAlert(AlixDemo.this, "支付未完成", "没有完成支付，没有扣款，也没有充值。");
			}
			return true;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remote_service_binding);
		products = new Products().retrieveProductInfo();
		ListView list = (ListView) findViewById(R.id.ProductListView);
		list.setAdapter(new ProductListAdapter(this, products));
		list.setOnItemClickListener(this);
		int[] walls = { R.id.DownloadFreeSoftwareButton, R.id.DownloadFreeSoftwareButton2,
				R.id.DownloadFreeSoftwareButton3 };
		for (int i = 0; i < walls.length; i++) {
			final int wall = i + 1;
			findViewById(walls[i]).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					OffersWallManager.getInstance().showOffers(AlixDemo.this, wall);
				}
			});
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ProductListAdapter.ProductDetail product = products.get(position);
		boolean sent = new MobileSecurePayer().pay(getOrderInfo(product), payHandler,
				AlixId.RQF_PAY, this);
		if (!sent)
			UIHelper.showToast(this, "无法连接支付宝，请稍后再试");
	}

	/**
	 * The order names the hero (in the trade number) so that the game server knows whom to credit.
	 */
	private String getOrderInfo(ProductListAdapter.ProductDetail product) {
		String tradeNo = WeiDota.getInstance(this).getPid() + "_" + System.currentTimeMillis();
		return "partner=\"" + PartnerConfig.PARTNER + "\"&seller=\"" + PartnerConfig.SELLER
				+ "\"&out_trade_no=\"" + tradeNo + "\"&subject=\"" + product.subject
				+ "\"&body=\"" + product.body + "\"&total_fee=\"" + product.price + "\"";
	}
}
