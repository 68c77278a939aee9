/*
 * Decides whether private-data reporting is allowed and passes the answer to a callback.
 * getInfocRepPrivateDataAval queues each request as a type-2 item on the asynchronous consumer
 * built in the constructor, and the consumer runs onInfocReport for each item. onInfocReport reads
 * a cached "<millis>-<flag>" value from ServiceConfigManager. It answers from that value while it
 * is no more than four hours old or when the network is down. Otherwise it asks the server and
 * stores the new answer with the current time. A stored flag of "1" means reporting is allowed and
 * "0" means it is not.
 */
package com.cm.depends;

import android.content.Context;
import android.text.TextUtils;

import com.alterel.configmanager.ServiceConfigManager;
import com.cm.kinfoc.base.AsyncConsumerTask;
import com.cm.kinfoc.base.InfocServerControllerBase;
import com.ixvatra.security.MoSecurityApplication;

public class CMInfocServerController extends InfocServerControllerBase {
	
	/**
	 * Path appended right after the server header when buildUrl builds the request address.
	 */
	private final String     PHPPATH = "controller/controller.php";
	/**
	 * Server reply that switches reporting off; the body must equal this text exactly.
	 */
	private final String     REPPRIVATEDATAOPENFLAG = "dpr_con";

	/**
	 * 4 * 60 * 60 * 1000 = 14,400,000 ms, the maximum age of a cached answer that is still reused.
	 */
	private static final long PRIVATEDATA_CHECK_INTERVAL = 4 * 60 * 60 * 1000; // 4 hours
	
	private static CMInfocServerController mInstance = null;
	
	public static CMInfocServerController getInstance(){
		
		if(mInstance == null){
			
			mInstance = new CMInfocServerController();
		}
		
		return mInstance;
	}
	
	public CMInfocServerController(){
		
		// The callback acts only on non-null items of type 2 that carry a callback; any other item
		// is dropped without a reply.
		mAsyncConsumer = new AsyncConsumerTask.Builder<ConsumerItem>().mWaitTime(17000).mCallback(new AsyncConsumerTask.ConsumerCallback<ConsumerItem>() {

			@Override
			public void consumeProduct(ConsumerItem product) {
				if(product != null && product.mCb != null){
					
					switch(product.mCItemType){
					case 2:
						onInfocReport(product.mCb);
						break;
					}
				}
			}

		}).build();
	}
	
	@Override	
	public void getInfocRepPrivateDataAval(IResultCallback cb) {
		if(cb != null){
			
			// Type 2 matches the only case the consumer callback handles; a null callback queues
			// nothing.
			ConsumerItem item = new ConsumerItem(2, cb);
			mAsyncConsumer.addProduct(item);
		}
	}
	
	private void onInfocReport(IResultCallback cb){
		
		if(cb == null){
			
			return;
		}
		
		Context context = MoSecurityApplication.getInstance().getApplicationContext();
		String data = ServiceConfigManager.getInstanse(context).getInfocRepPrivateDataAval();

		// The cached value has the form "<millis>-<flag>", for example "12345-1". Fewer than two
		// parts, or a time that is not a number, counts as a data error.
		String[] dataSplite = data.split("-");

		boolean isDataError = false;
		if (dataSplite.length < 2){
			
			isDataError = true;
		}

		long lastCheckedTime = 0;
		try {
			// "12345-1" gives 12345. "abc-1" or an empty string (split gives one empty part)
			// throws here and marks the data as bad, leaving the time at 0.
			lastCheckedTime = Long.parseLong(dataSplite[0], 10);
		} catch (NumberFormatException e) {
			isDataError = true;
		}
		
		long currentTime = System.currentTimeMillis();

		// Use the cached value while it is recent or when there is no network
		if (currentTime - lastCheckedTime <= PRIVATEDATA_CHECK_INTERVAL && !isDataError || !NetworkUtil.IsNetworkAvailable(context))
		{
			// This branch is also reached with a bad cache when there is no network; the answer is
			// then "allowed" and the cache is reset to "1" with the current time.
			if (isDataError)
			{
				cb.onResult(CONTROLLERTYPE.REP_PRIVATE_DATA, true, null);
				ServiceConfigManager.getInstanse(context).setInfocRepPrivateDataAval(currentTime, "1");
			}
			else 
			{
				// Read value from cache and report it.
				boolean canReport = dataSplite[1].equalsIgnoreCase("1");
				cb.onResult(CONTROLLERTYPE.REP_PRIVATE_DATA, canReport, null);
			}
		}
		else
		{
			// Need to check privatedata if reportable
			String url = buildUrl(CONTROLLERTYPE.REP_PRIVATE_DATA);
			
			byte[] bufferRes = null;
			try {
				bufferRes = AdwareHttpConnector.GetHttpResult(url);
			} catch (Exception e) {
				e.printStackTrace();
			}

			boolean isSuccess = false;
			String result = null;

			if (bufferRes != null && bufferRes.length > 0)
			{
				isSuccess = true;
				result = new String(bufferRes);
			}
			
			// An empty body or failed request leaves isSuccess false, so it falls to the else
			// branch and counts as allowed, the same as any reply other than the off flag.
			if (isSuccess && result.equals(REPPRIVATEDATAOPENFLAG))
			{
				// Stores "0" so that later checks within four hours also answer "not allowed"
				// without a request.
				ServiceConfigManager.getInstanse(context).setInfocRepPrivateDataAval(currentTime, "0");
				cb.onResult(CONTROLLERTYPE.REP_PRIVATE_DATA, false, null);
			}
			else
			{		
				ServiceConfigManager.getInstanse(context).setInfocRepPrivateDataAval(currentTime, "1");
				cb.onResult(CONTROLLERTYPE.REP_PRIVATE_DATA, true, null);
			}
		}
	}
	
	/**
	 * Joins the header, PHPPATH and a suffix for the type; while the header is empty it returns
	 * null before anything is appended.
	 */
	private String buildUrl(CONTROLLERTYPE type){

		StringBuilder sb = new StringBuilder();
		
		// No server header is configured, so no URL is built
		String productURLHeader = "";
		if(TextUtils.isEmpty(productURLHeader))
			return null;
		
		sb.append(productURLHeader);
		sb.append(PHPPATH);		
		
		switch(type){
		case REP_PRIVATE_DATA:
			sb.append("http://www.baidu.com");
			break;
		}

		return sb.toString();
	}

}
