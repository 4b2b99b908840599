/*
 * Holds the agent ID and the home page address as shared constants.
 */
package co.telnofen.bxsdkdemo;

public class Contants {
    public static final String ID = "YOUR_AGENT_ID";  // 代理商ID
    public static final String url = "http://www.shop.example/dxmwap/main.html#home"; // 加载首页地址
}
