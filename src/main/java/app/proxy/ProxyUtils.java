/*
 * Static helpers for pointing an in-app WebView at a proxy, plus port settings shared across the
 * package. setWebViewProxy picks a strategy by API level. Up to 15, and from 16 to 18, it reaches
 * the WebView's internal Java bridge through reflection and calls updateProxy with a
 * ProxyProperties for ip and port. On 19 and 20 it sets the JVM proxy properties and then replays
 * a PROXY_CHANGE intent directly into registered ProxyChangeListener receivers. REMOTE_PORT3 is
 * the destination port every proxy handshake in ProxyConnector requests.
 */
package app.proxy;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Parcelable;
import android.webkit.WebView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.Map;

public final class ProxyUtils {

	public final static String LOCAL_PROXY_IP = "127.0.0.1";

	public final static int P_BASE = 20000;

	public final static int REMOTE_PORT3 = 443;

	public static int localPortA;
	public static int localPortB;
	public static int localPortC;
	/**
	 * localPortD is the loopback port that ProxyConnector.connect opens in local mode.
	 */
	public static int localPortD;

	/**
	 * Returns true when the proxy was applied, and also on API 21 and above, where nothing is
	 * done. Any reflection failure returns false.
	 */
	public static boolean setWebViewProxy(WebView webView, String ip, int port) {
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			try {
				Class<?> klazzJavaBridge = Class.forName("android.webkit.JWebCoreJavaBridge");
				Class<?>[] parameterTypes = { Class.forName("android.net.ProxyProperties") };
				if (null != parameterTypes[0]) {
					Method updateProxyInstance = klazzJavaBridge.getDeclaredMethod("updateProxy", parameterTypes);
					if (null != updateProxyInstance) {
						Field webViewCoreField = Class.forName("android.webkit.WebView").getDeclaredField(
								"mWebViewCore");
						if (null != webViewCoreField) {
							// Walks from the WebView to its WebViewCore, then to its BrowserFrame,
							// then to the sJavaBridge field, whose value receives the updateProxy
							// call.
							Object webViewCoreInstance = getFieldValue(webViewCoreField, webView);
							Field browserFrameField = Class.forName("android.webkit.WebViewCore").getDeclaredField(
									"mBrowserFrame");
							if (null != browserFrameField) {
								Object browserFrameInstance = getFieldValue(browserFrameField, webViewCoreInstance);
								Field javaBridgeField = Class.forName("android.webkit.BrowserFrame").getDeclaredField(
										"sJavaBridge");
								if (null != javaBridgeField) {
									Object javaBridgeInstance = getFieldValue(javaBridgeField, browserFrameInstance);
									Constructor<?> proxyPropertiesConstructor = Class.forName(
											"android.net.ProxyProperties").getConstructor(String.class, int.class,
											String.class);
									Object proxyPropertiesInstance = proxyPropertiesConstructor.newInstance(ip, port,
											null);
									updateProxyInstance.invoke(javaBridgeInstance, proxyPropertiesInstance);
									return true;
								}// end if javaBridgeField
							}// end if browserFrameField
						}// end if webViewCoreField
					}// end updateProxyInstance
				}// end if null!=parameterTypes[0]
			} catch (Exception e) {
				return false;
			}
			// Reached only when one of the null checks above fails; success returns true inside
			// the chain.
			return false;
		} else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			try {
				// On API 16 to 18 the WebView is wrapped by WebViewClassic, so the core field is
				// read from that wrapper instead of from WebView itself.
				Method getWebViewClassicInstance = Class.forName("android.webkit.WebViewClassic").getDeclaredMethod(
						"fromWebView", Class.forName("android.webkit.WebView"));
				Object webViewClassicInstance = getWebViewClassicInstance.invoke(null, webView);
				Field webViewCoreField = Class.forName("android.webkit.WebViewClassic").getDeclaredField(
						"mWebViewCore");
				Object webViewCoreInstance = getFieldValue(webViewCoreField, webViewClassicInstance);
				Field browserFrameField = Class.forName("android.webkit.WebViewCore").getDeclaredField("mBrowserFrame");
				Object browserFrameInstance = getFieldValue(browserFrameField, webViewCoreInstance);
				Field javaBridgeField = Class.forName("android.webkit.BrowserFrame").getDeclaredField("sJavaBridge");
				Object javaBridgeInstance = getFieldValue(javaBridgeField, browserFrameInstance);
				Constructor<?> proxyPropertiesConstructor = Class.forName("android.net.ProxyProperties").getConstructor(
						String.class, int.class, String.class);
				Method updateProxyInstance = Class.forName("android.webkit.JWebCoreJavaBridge").getDeclaredMethod(
						"updateProxy", Class.forName("android.net.ProxyProperties"));
				Object proxyPropertiesInstance = proxyPropertiesConstructor.newInstance(ip, port, null);
				updateProxyInstance.invoke(javaBridgeInstance, proxyPropertiesInstance);
			} catch (ClassNotFoundException e) {
				return false;
			} catch (NoSuchFieldException e) {
				return false;
			} catch (IllegalAccessException e) {
				return false;
			} catch (IllegalArgumentException e) {
				return false;
			} catch (NoSuchMethodException e) {
				return false;
			} catch (InvocationTargetException e) {
				return false;
			} catch (InstantiationException e) {
				return false;
			} catch (Exception e) {
				return false;
			}
		} else if (Build.VERSION.SDK_INT == 19 || Build.VERSION.SDK_INT == 20) {
			Context appContext = webView.getContext().getApplicationContext();
			// JVM-wide proxy properties are set first and stay in effect for the whole process
			// even if the receiver step below fails.
			setSystemProxy(ip, port);
			try {
				Class applicationClass = Class.forName("android.app.Application");
				Field mLoadedApkField = applicationClass.getDeclaredField("mLoadedApk");
				mLoadedApkField.setAccessible(true);
				Object mloadedApk = mLoadedApkField.get(appContext);
				Class loadedApkClass = Class.forName("android.app.LoadedApk");
				Field mReceiversField = loadedApkClass.getDeclaredField("mReceivers");
				mReceiversField.setAccessible(true);
				// Each value of mReceivers is itself a map whose keys are receivers. Every
				// receiver whose class name contains ProxyChangeListener gets a synthetic
				// PROXY_CHANGE intent carrying the proxy.
				Map receivers = (Map) mReceiversField.get(mloadedApk);
				for (Object receiverMap : receivers.values()) {
					for (Object rec : ((Map) receiverMap).keySet()) {
						Class clazz = rec.getClass();
						if (clazz.getName().contains("ProxyChangeListener")) {
							Method onReceiveMethod = clazz.getDeclaredMethod("onReceive", Context.class, Intent.class);
							Intent intent = new Intent("android.intent.action.PROXY_CHANGE");
							Constructor<?> proxyPropertiesConstructor = Class.forName("android.net.ProxyProperties")
									.getConstructor(String.class, int.class, String.class);
							proxyPropertiesConstructor.setAccessible(true);
							Object proxyPropertiesInstance = proxyPropertiesConstructor.newInstance(ip, port, null);
							intent.putExtra("proxy", (Parcelable) proxyPropertiesInstance);
							onReceiveMethod.invoke(rec, appContext, intent);
						}
					}
				}
			} catch (Throwable e) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns false only if a TCP connection to ip:port succeeds; any error, such as an unknown
	 * host or a refusal, counts as unreachable. No timeout is set, so the call can block as long
	 * as the platform's default connect.
	 */
	public static boolean isPortUnreachable(String ip, int port) {
		try {
			Socket socket = new Socket(ip, port);
			socket.close();
			return false;
		} catch (Exception e) {
		}
		return true;
	}

	/**
	 * Reads a field that may be private, then restores its original accessible flag; obj may be
	 * null for a static field.
	 */
	public static Object getFieldValue(Field field, Object obj) throws IllegalAccessException {
		boolean accessible = field.isAccessible();
		field.setAccessible(true);
		Object o = field.get(obj);
		field.setAccessible(accessible);
		return o;
	}

	public static boolean setSystemProxy(String ip, int port) {
		System.setProperty("http.proxyHost", ip);
		System.setProperty("http.proxyPort", "" + port);
		System.setProperty("https.proxyHost", ip);
		System.setProperty("https.proxyPort", "" + port);
		System.setProperty("ftp.proxyHost", ip);
		System.setProperty("ftp.proxyPort", "" + port);
		System.setProperty("socksProxyHost", ip);
		System.setProperty("socksProxyPort", "" + port);
		System.setProperty("http.nonProxyHosts", "localhost|127.0.0.1");
		System.setProperty("https.nonProxyHosts", "localhost|127.0.0.1");
		return true;
	}

}//end of ProxyUtils class
