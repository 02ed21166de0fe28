package org.garritia.media.mp4;

import java.util.HashMap;
import java.util.Map;

/**
 * The key=value pairs of a URL query, split on '&' and at each pair's first '='. The query is
 * taken as it is (URI.getQuery() has already decoded it); a null query holds no pairs.
 */
public class Mp4QueryString
{
	private Map<String, String> mValues = new HashMap<String, String>();

	public Mp4QueryString(String query)
	{
		if (query == null)
		{
			return;
		}
		for (String pair : query.split("&"))
		{
			int index = pair.indexOf('=');
			if (index < 0)
			{
				mValues.put(pair, "");
			}
			else
			{
				mValues.put(pair.substring(0, index), pair.substring(index + 1));
			}
		}
	}

	/** The value of key, or "" when the query does not hold it. */
	public String optString(String key)
	{
		String value = mValues.get(key);
		return (value != null) ? value : "";
	}
}
