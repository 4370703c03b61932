/*
 * Holds the single use-SD-card flag that PreferencesManager loads and stores.
 */
package kr.co.fensaza.edubank.hunetlib.storage;

public class CommonVo {
	private boolean isUseSdCard;

	public boolean isUseSdCard() {
		return isUseSdCard;
	}

	public void setUseSdCard(boolean isUseSdCard) {
		this.isUseSdCard = isUseSdCard;
	}
}
