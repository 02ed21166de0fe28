/*
 * Keeps an in-memory cache of weather per city, filled by backend calls and read synchronously by
 * the UI. loadCityWeather builds the request with VisionManager's getApiBaseURL and appendParam
 * and parses the reply into a WeatherInfo, mapping its image kind to a drawable through
 * getImageId. It then stores the result under the city and notifies the single registered
 * listener, which can read the new value with getWeatherInfo. The map is a ConcurrentHashMap, so
 * reads and the callback's write need no extra locking. Callers share one instance through
 * shareInstance.
 */
package object.chinav.client.common;

import android.content.Context;
import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import object.chinav.client.R;

import org.json.JSONObject;

/**
 * 天气管理
 *
 * Asks the backend for a city's weather: ?api=w/get&city=<city>, answered with
 * {"ret":0,"data":{"city":"...","image":"<kind>","main":"<row title>","detail":"<row text>"}}.
 * The kind names a weather_* drawable without its prefix: sun, clouds, partly_cloudy_day,
 * fog_day, haze, dry, little_rain, rain, downpour, storm, hail, sleet, little_snow, snow,
 * snow_storm, sand_storm.
 */
public class WeatherManager extends VisionManager {

	/**
	 * Created on the first shareInstance call; later calls ignore their context argument.
	 */
	private static WeatherManager sInstance;

	public static WeatherManager shareInstance(Context context) {
		if (sInstance == null) {
			sInstance = new WeatherManager(context);
		}
		return sInstance;
	}

	/**
	 * WEATHER_KINDS and WEATHER_IMAGES are parallel arrays: the kind at index i maps to the
	 * drawable at the same index. Both must be edited together and keep the same length.
	 */
	private static final String[] WEATHER_KINDS = { "sun", "clouds", "partly_cloudy_day", "fog_day", "haze",
			"dry", "little_rain", "rain", "downpour", "storm", "hail", "sleet", "little_snow", "snow",
			"snow_storm", "sand_storm" };
	private static final int[] WEATHER_IMAGES = { R.drawable.weather_sun, R.drawable.weather_clouds,
			R.drawable.weather_partly_cloudy_day, R.drawable.weather_fog_day, R.drawable.weather_haze,
			R.drawable.weather_dry, R.drawable.weather_little_rain, R.drawable.weather_rain,
			R.drawable.weather_downpour, R.drawable.weather_storm, R.drawable.weather_hail,
			R.drawable.weather_sleet, R.drawable.weather_little_snow, R.drawable.weather_snow,
			R.drawable.weather_snow_storm, R.drawable.weather_sand_storm };

	private Map<String, WeatherInfo> mWeathers = new ConcurrentHashMap<String, WeatherInfo>(); // 城市天气缓存
	private WeatherListener mListener;

	public WeatherManager(Context context) {
		super(context);
	}

	/**
	 * Null when the city is empty or its weather has not been loaded.
	 */
	public WeatherInfo getWeatherInfo(String city) {
		if (TextUtils.isEmpty(city)) {
			return null;
		}
		return mWeathers.get(city);
	}

	/**
	 * Loads in the background; the reply is stored and the listener is told on the main thread.
	 * A failed or empty reply keeps what was known.
	 */
	public void loadCityWeather(final String city) {
		if (TextUtils.isEmpty(city)) {
			return;
		}
		StringBuilder sb = getApiBaseURL("w/get");
		appendParam(sb, "city", city);
		asyncLoad(sb.toString(), new LoaderCallback() {
			@Override
			public void onLoadFinished(int loaderId, int code, JSONObject result) {
				// A null result (the load itself failed) and a reply without a data object are
				// treated alike.
				JSONObject data = result == null ? null : result.optJSONObject("data");
				if (code != 0 || data == null) {
					return;
				}
				WeatherInfo info = new WeatherInfo();
				// A missing image key matches no kind, so the image becomes 0.
				info.image = getImageId(data.optString("image"));
				info.main = data.optString("main");
				info.detail = data.optString("detail");
				// Keyed by the exact city string passed in, not by data.city, so getWeatherInfo
				// finds it only with the same spelling.
				mWeathers.put(city, info);

				// Read once into a local, so a setListener(null) between the check and the call
				// cannot cause a null call.
				WeatherListener listener = mListener;
				if (listener != null) {
					listener.onWeatherChange();
				}
			}
		});
	}

	private static int getImageId(String kind) {
		// Linear search over the kinds. For example, "rain" is found at index 7 and gives
		// R.drawable.weather_rain.
		for (int i = 0; i < WEATHER_KINDS.length; i++) {
			if (WEATHER_KINDS[i].equals(kind)) {
				return WEATHER_IMAGES[i];
			}
		}
		// 0 is returned for an unknown or missing kind, and WeatherInfo.getImage passes it on
		// unchanged.
		return 0;
	}

	/**
	 * One listener at a time; a new one replaces the last.
	 */
	public void setListener(WeatherListener listener) {
		mListener = listener;
	}

	public interface WeatherListener {
		void onWeatherChange();
	}

	public static class WeatherInfo {
		private int image;
		private String main;
		private String detail;

		/** 天气图标, 0 for an unknown kind */
		public int getImage() {
			return image;
		}

		public String getMainInfo() {
			return main;
		}

		public String getDetailInfo() {
			return detail;
		}
	}
}
