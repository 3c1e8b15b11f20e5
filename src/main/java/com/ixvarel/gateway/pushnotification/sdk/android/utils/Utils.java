package com.ixvarel.gateway.pushnotification.sdk.android.utils;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixvarel.gateway.pushnotification.sdk.android.PushNotifications;
import com.ixvarel.gateway.pushnotification.sdk.android.answer.RESTAnswer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class Utils {

	private static final String TAG = Utils.class.getName();
	
	private static ObjectMapper JSONMapper = null;
	
	/**
	 * Created on first use and then reused for every later call.
	 */
	public static ObjectMapper getJSONMapper(){
		if(JSONMapper==null)
			JSONMapper = new ObjectMapper();
		return JSONMapper;
	}

	public static Long getCurrentTimeAsMillis(){
		return System.currentTimeMillis();
	}

	public static Date getCurrentTimeAsDate(){
		return getMillisAsDate(System.currentTimeMillis());
	}

	/**
	 * A Date holds only an instant, so the UTC calendar does not shift it; the result carries the
	 * same millis that were passed in.
	 */
	public static Date getMillisAsDate(Long millis){
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.setTimeInMillis(millis);
		return cal.getTime();
	}

	/**
	 * Returns the same value as date.getTime(), since the UTC round trip does not change the
	 * instant.
	 */
	public static Long getMillisFromDate(Date date){
		Date utcDate = getMillisAsDate(date.getTime());
		return utcDate.getTime();
	}

	/**
	 * Returns null if the request or reading fails; a non-200 code is only logged here, and the
	 * stream read that follows is left to fail. Only the first line of the body is parsed, so the
	 * JSON answer must fit on one line, with extras "serverTime" holding epoch millis as a string.
	 */
	public static Date getGatewayTime(){
		Date serverTime = null;
		HttpURLConnection conn = null;
		try{
			StringBuilder address = new StringBuilder(PushNotifications.INSTANCE.getGatewayAddress()).append("/utils/server/time");
			String fullAddress = address.toString();
			URL url = new URL(fullAddress);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setDoOutput(false);
			// Only the read is bounded, to one second; connecting has no timeout set here.
			conn.setReadTimeout(1000);
			conn.connect();
			if(conn.getResponseCode()!=HttpURLConnection.HTTP_OK){
				Log.d(TAG, "failed to connect to: "+fullAddress);
				Log.d(TAG, "response code was: "+conn.getResponseCode());
			} 
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String rawAnswer = reader.readLine();
			reader.close();
			RESTAnswer answer = getJSONMapper().readValue(rawAnswer , RESTAnswer.class);
			serverTime = Utils.getMillisAsDate(Long.valueOf(answer.getExtras().get("serverTime")));
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		} finally {
			// Also closes the reader's stream when reading failed.
			if (conn != null) conn.disconnect();
		}
		return serverTime;
	}
	
	
	/**
	 *  Splits a given character sequence by its separator character.
	 *  
	 *  
	 * @param separator the character that separates the sequence
	 * @param sequence the sequence to be split
	 * @return a list containing all portions (between the separator characters) of the sequence
	 */
	public static List<String> split(char separator, CharSequence sequence){
		// Empty portions are dropped, so "a,,b," gives [a, b] and an empty sequence gives an empty
		// list.
		List<String> results = new ArrayList<String>();

		int lastIdx = 0;
		for(int i=0; i< sequence.length(); i++){
			if(sequence.charAt(i)==separator){
				String string = sequence.subSequence(lastIdx, i).toString();
				if(!string.isEmpty()) 
					results.add(string);
				lastIdx = i +1;
			}
		}
		String last = sequence.subSequence(lastIdx, sequence.length()).toString();
		if(!last.isEmpty())
			results.add(last);
		return results;

	}

	/**
	 * joins all the elements of a list to a single string, separated by the given separator character.
	 * 
	 * @param separator the separator character to separate all items
	 * @param values the list with all items to be joined
	 * @return a string containing the joined values
	 */
	public static String join(char separator, List<String> values){
		// An empty list gives "". This is not the exact inverse of split, which drops empty
		// portions.
		StringBuilder sb = new StringBuilder();
		boolean isTheFirstValue = true;
		for(String string : values){
			if(isTheFirstValue){
				isTheFirstValue = false;
				sb.append(string);
			} else {
				sb.append(separator).append(string);
			}
		}
		return sb.toString();
	}	
	

}
