package la.pandora.mobile.webservice;

import java.io.InputStream;
import java.util.Vector;

import la.pandora.mobile.application.AppConfig;
import app.pandora.mobile.error.ChainedException;
import app.pandora.mobile.model.EntryList;
import app.pandora.mobile.model.ListEntry;
import app.pandora.mobile.net.HttpRequest;
import la.pandora.mobile.util.BaseTask;
import la.pandora.mobile.util.TimedRequest;
import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

public final class LocalSearchTask extends BaseTask {

	private String query = null;    	
	private String city = null;    
	private String state = null;    
	private String zip = null;
	
	private int start = 0;    					// start element of query
	private int resultsCount = 0;    			// number of items returned in query
	private EntryList resultSet;				// results found
			
	/**
	 * Constructor
	 * 
	 * Uses zipcode
	 */	
	public LocalSearchTask(String query, String zip, int start, int resultsCount) {
				
		super();
		// setup params
		this.query = query;
		this.zip = zip;
		this.start = start;
		this.resultsCount = resultsCount;
		
	}
	
	/**
	 * Constructor
	 * 
	 * Uses city and state
	 */	
	public LocalSearchTask(String query, String city, String state, int start, int resultsCount) {
				
		super();
		// setup params
		this.query = query;
		this.city = city;
		this.state = state;
		this.start = start;
		this.resultsCount = resultsCount;
		
	}
	
    /**
     * Executes the search against Yahoo's Search API
     */
    public final void setRequest(TimedRequest req) throws ChainedException {
    	super.setRequest(req);
    	InputStream is = null;
    	try {
			
			// The query string always carries results and start; e.g. resultsCount 10 and start 1
			// add "&results=10&start=1" before the location part.
			String queryUrl = AppConfig.getInstance().getProperty("yahoo.search.url.base") + "?appid=" +  
								AppConfig.getInstance().getProperty("yahoo.app.id") + 
								"&query=" + HttpRequest.urlEncode(query) + 
								"&results=" + resultsCount + 
								"&start=" + start;
			
			// A null zip selects the city/state constructor's values; when a zip is given, city
			// and state are never sent.
			if (zip == null) queryUrl += "&city=" + HttpRequest.urlEncode(city) + 
											 "&state=" + HttpRequest.urlEncode(state);
			else queryUrl += "&zip=" + HttpRequest.urlEncode(zip);
			
			HttpRequest httpRequest = new HttpRequest();
            is = httpRequest.open(queryUrl, null);
            MXParser parser = new MXParser();
            parser.setInput(is, "UTF-8");
			ListEntry entry = null;
			Vector entryList = new Vector();
			loop: while (true) {
			
				// Tags other than those matched below are passed over, and their text is skipped
				// by later next() calls.
				switch(parser.next()) {
					case XmlPullParser.START_TAG:
						if ("ResultSet".equals(parser.getName())) {
							// Initialize list to hold entries
							resultSet = new EntryList();
							// set total number of results
							String attr = parser.getAttributeValue(null, "totalResultsAvailable");
							// A missing or non-numeric attribute throws here, and the whole search
							// fails through the catch below.
							resultSet.count = Integer.parseInt(attr);
						} else if ("Result".equals(parser.getName())) {
							// Create a new contact object for each entry
							entry = new ListEntry();
						} else if ("Title".equals(parser.getName())){
							// Set title value
							entry.name = parser.nextText();
						} else if ("Address".equals(parser.getName())){
							// set address ( used as url in ListEntry )
							entry.url = parser.nextText();
						} else if ("City".equals(parser.getName())){
							// set city ( used as imageUrl in ListEntry )
							entry.imageUrl = parser.nextText();
						} else if ("State".equals(parser.getName())){
							// set State ( used as description in ListEntry )
							entry.description = parser.nextText();
						} else if ("Phone".equals(parser.getName())){
							// set phone - not used so set as an unused field
							entry.date = parser.nextText();
						} else if ("Latitude".equals(parser.getName())){
							// skip Latitude - not used field
							parser.nextText();
						} else if ("Longitude".equals(parser.getName())){
							// skip Longitude - not used field
							parser.nextText();
						} else if ("Distance".equals(parser.getName())){
							// skip Distance - not used field
							parser.nextText();
						}
						// Title through Distance read into the entry from the last Result start,
						// so they must appear inside a Result element or entry is still null.
						break;
					case XmlPullParser.END_TAG:
						if ("Result".equals(parser.getName())) {
							// An entry joins the list only when its Result closes.
							entryList.addElement(entry);
						}
						break;
					case XmlPullParser.END_DOCUMENT:
						break loop;
				}
				
			}
			
			// This needs a ResultSet element in the response; without one resultSet is null and
			// the failure is reported as a parsing error.
			resultSet.items = new ListEntry[entryList.size()];
			entryList.copyInto(resultSet.items);
						
    	} catch (Exception anyExc) {
    		// Network, XML and number errors all surface as this one ChainedException.
    		throw new ChainedException("error parsing search response", anyExc);
    	} finally {
    		// Closing the stream releases its connection; a failed open leaves it null.
    		try { is.close(); } catch (Exception closeExc) {}
    	}
    }
	
	/**
	 * Returns the results of the search
	 */		
	public final EntryList getResultSet() { return resultSet; }
	
}
