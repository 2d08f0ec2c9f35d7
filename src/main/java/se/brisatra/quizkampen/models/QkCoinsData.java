/*
 * Holds one coin pack's display data keyed by its SKU. setData(JSONObject) fills the count, label
 * and banner, with coins read as 0 when missing. setData(SkuDetails) fills only the price, so a
 * complete pack needs both calls.
 */
package se.brisatra.quizkampen.models;

import org.json.JSONObject;

import se.brisatra.quizkampen.connection.common.QkJson;
import se.brisatra.quizkampen.helpers.billing.SkuDetails;

public class QkCoinsData {
	public int coins;
	public String coinsStr;
	public String cost;
	public String sku;

	public String bannerColor;
	public String bannerText;

	public QkCoinsData(String sku) {
		this.sku = sku;
	}

	public void setData(JSONObject data) {

		this.coins = data.optInt("coins");
		this.coinsStr = QkJson.getString(data, "coins_str");
		this.bannerColor = QkJson.getString(data, "color");
		this.bannerText = QkJson.getString(data, "text");
	}

	public void setData(SkuDetails skuDetails) {

		this.cost = skuDetails.getPrice();
	}
}
