// Stand-in for afinal's AjaxCallBack (the afinal library is served by no registry here):
// the answer of a FinalHttp request, delivered on the main looper.
package net.tsz.afinal.http;

public abstract class AjaxCallBack<T> {
	public void onSuccess(T t) {
	}

	public void onFailure(Throwable t, int errorNo, String strMsg) {
	}
}
