/*
 * JSON model of one cloud subscription, filled field by field as the JSonReadWritable parsing
 * calls readFieldFromJsonParser. Known keys set the service name, end date, auto-renew flag and
 * renewal date; other keys go to readUnknownField. Writing only logs an error.
 */
package be.jalrovan.doip.licenties;

import be.jalrovan.TDSMain;
import be.jalrovan.doip.json.JSonReadWritable;
import be.jalrovan.doip.json.exceptions.UnexpectedTokenException;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;

public class Subscription extends JSonReadWritable
{
	static String JSON_ServiceName = "serviceName";
	static String JSON_EndDate = "endDate";
	static String JSON_RenewalActive = "autoRenew";
	static String JSON_RenewalDate = "renewalDate";
	
	protected String serviceName;
	protected String endDate;
	protected Boolean renewalActive;
	protected String renewalDate;
	
	public Subscription(String service) {
		this.serviceName = service;
	}
	
	/**
	 * Each branch reads the value token after the field name. A key missing from the reply leaves
	 * its field null; for example, renewalActive stays null when autoRenew is absent, and
	 * updateSubscription copies it as it is.
	 */
	public void readFieldFromJsonParser(String fieldName, JsonParser jp)
			throws IOException, UnexpectedTokenException {
		
		TDSMain.cu.log.debug("Subscription (ATMOS) reading JSON info field " + fieldName);
		
		if (fieldName.equals(JSON_EndDate)) {
			this.endDate = jp.nextTextValue();
		} else if(fieldName.equals( JSON_RenewalActive)) {
			this.renewalActive = jp.nextBooleanValue();
		} else if(fieldName.equals( JSON_RenewalDate)) {
			this.renewalDate = jp.nextTextValue();
		} else if(fieldName.equals( JSON_ServiceName )) {
			this.serviceName = jp.nextTextValue();
		} else {
			this.readUnknownField(fieldName, jp);
		}
	}
	
	@Override
	protected void writeFieldsToJson(JsonGenerator jg)
			throws JsonGenerationException, IOException {
		TDSMain.cu.log.error("Central unit can't update subscriptions");
	}
}
