package cn.fensadex.jsbridge;

/**
 * 所有嵌入HTML的控件需要实现的接口
 * 
 */
public interface WidgetBridge {
	
	/**
	 * 调用对象方法
	 * @param requestId	请求ID
	 * @param commands	调用数组
	 * @param listener	所在页面
	 * @return 执行结果
	 */
	public String invoke(int requestId, String[] commands, AppWebView listener);
	
	/**
	 * 最后一次操作错误信息
	 * @return 错误信息
	 */
	public String getError();
	
	/**
	 * 对象ID
	 * @return id
	 */
	public int getId();
	
	/**
	 * 支持的方法列表
	 * @return 方法列表
	 */
	public String getMethods();
	
}
