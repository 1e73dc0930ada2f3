/*
 * Reads a viralization entry from a JSON object into public fields when isValidJSON accepts it,
 * and clears the inherited item_id.
 */
package com.elvovel.model;

import org.json.JSONObject;

public class Viralization extends ModelItem{

	public String hash;
	public String phrase;
	public int show_phrase_to_rate;
	public int show_phrase_to_share;
	public int times;
	public String url;
	public int enabled;
	 
	public Viralization (JSONObject jsonObject) {
		
		
		
		if(isValidJSON(jsonObject))
		
        {
		
			item_id = null;
			hash = unnulifyString(jsonObject.optString("hash"));
			phrase = unnulifyString(jsonObject.optString("phrase"));
			// An empty value becomes 0, while non-numeric text makes Integer.parseInt throw
			// NumberFormatException.
			String show_phrase_to_rate_aux = unnulifyString(jsonObject.optString("show_phrase_to_rate"));
			if(show_phrase_to_rate_aux.isEmpty()){
				show_phrase_to_rate=0;
			}else{
				show_phrase_to_rate=Integer.parseInt(show_phrase_to_rate_aux);
			}
			String show_phrase_to_share_aux = unnulifyString(jsonObject.optString("show_phrase_to_share"));
			if(show_phrase_to_share_aux.isEmpty()){
				show_phrase_to_share=0;
			}else{
				show_phrase_to_share=Integer.parseInt(show_phrase_to_share_aux);
			}
			// times and enabled get no empty check, so the JSON must carry numeric text for both
			// or the constructor throws NumberFormatException.
			times = Integer.parseInt(unnulifyString(jsonObject.optString("times")));
			url = unnulifyString(jsonObject.optString("url"));
			enabled = Integer.parseInt(unnulifyString(jsonObject.optString("enabled")));
		}

	}
	 
	 
}
