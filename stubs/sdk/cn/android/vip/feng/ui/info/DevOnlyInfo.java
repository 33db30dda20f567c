// Stand-in for the Mumayi offers wall's info on one offer.
package cn.android.vip.feng.ui.info;

public class DevOnlyInfo {
}
