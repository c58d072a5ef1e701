/*
 * Fetches one service's subscription from the cloud. downloadSubscription creates the Subscription
 * and calls start(); run() sends an HTTP GET with a listener that holds that Subscription, then
 * waits on a lock object. On success the manager's updateSubscription receives the object, and in
 * every case the licences are written out afterwards. downloadSubscription must come before run,
 * because run, getName and getUrl all read the subscription field.
 */
package be.jalrovan.doip.licenties;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.classes.JProsoftRunnableBase;
import be.jalrovan.doip.ethernet.cloud.connection.CloudConnectionFactory;
import be.jalrovan.doip.ethernet.cloud.connection.CloudData;
import be.jalrovan.doip.ethernet.cloud.connection.LockObject;
import be.jalrovan.doip.ethernet.cloud.connection.listeners.HttpJsonReplyMessageReceivedListener;
import be.jalrovan.doip.ethernet.cloud.exceptions.CloudCryptoException;
import be.jalrovan.doip.ethernet.cloud.exceptions.CloudNetworkException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class SubscriptionDownloader extends JProsoftRunnableBase {

	private Subscription subscription;
	private LicentieManager licManager;
	
	public SubscriptionDownloader( LicentieManager lm) {
		this.licManager = lm;
		
	}

	public void run()
	{
		TDSMain.cu.log.debug("ATMOS getting cloud info for " + subscription.serviceName );
		LockObject lockObject = new LockObject();
		// The listener gets the same subscription object that is later passed to
		// updateSubscription, so a successful reply is read straight into it.
		HttpJsonReplyMessageReceivedListener listener = new HttpJsonReplyMessageReceivedListener(getName(), subscription, lockObject);

		synchronized (this) {
			try {
				TDSMain.cu.log.debug("ATMOS getting cloud info from " + this.getUrl() );
				CloudConnectionFactory.getHttpConnection().sendHttpGet(getUrl(), listener);
				lockObject.waitLock(30);
			} catch (CloudNetworkException e) {
				TDSMain.cu.log.error("Cloud network exception while downloading ATMOS subscription: " + e.getMessage());
			} catch (CloudCryptoException e) {
				TDSMain.cu.log.error("Crypto exception while downloading ATMOS subscription: " + e.getMessage());
			} catch (IOException e) {
				TDSMain.cu.log.error("IO exception while downloading ATMOS subscription: " + e.getMessage());
			} catch (Exception e) {
				// catch all exceptions
				TDSMain.cu.log.warn("Exception while downloading ATMOS subscription: " + e.getMessage());
			}
		}

		// Exceptions above are only logged, so this check always runs and chooses between applying
		// the subscription and logging the listener's error message.
		if (listener.getResult())
		{
			this.licManager.updateSubscription( this.subscription );
		}
		else
		{
			TDSMain.cu.log.error( "No ATMOS subscription found in TTCloud (" + listener.getErrorMessage() + ")" );
		}

		// Persist the licenses, whether or not the download succeeded
		TDSMain.cu.mSettingWriter.writeLicenses();
	}

	/**
	 * Builds the cloud host name from CloudData followed by "subscription/<service>/"; for
	 * example, service "atmos" ends in "subscription/atmos/". A malformed result throws
	 * MalformedURLException.
	 */
	private URL getUrl() throws MalformedURLException
	{
		String url = CloudData.getInstance().getUrlHostName(true, null)
				+ "subscription/"
				+ this.subscription.serviceName
				+ "/";
	
		return new URL(url);
	}
	
	protected String getName() {
		return "Subscription downloader; " + subscription.serviceName;
	}

	public void downloadSubscription( String service ) {
		this.subscription = new Subscription( service );
		this.start();
	}

}
