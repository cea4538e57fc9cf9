/*
 * Holds one device's identity, flags and latest status JSON, and also serves as a placeholder for
 * rooms and dummy entries. The JSON constructor and toJson read and write the same keys. setStatus
 * stores the status and, depending on the category, refreshes the cached on flag, roller fields or
 * thermostat fields. The category must therefore be set before setStatus is called, and the JSON
 * constructor does it in that order. Most sensor getters either read keys straight from the status
 * or ask DeviceDataTranslator for a named field of this device, and the reports* methods check for
 * such a field before its getter is used.
 */
package cloud.elrarex.bledebug.shelly;

import android.content.Context;

import cloud.elrarex.bledebug.Constants;
import cloud.elrarex.bledebug.Preferences;
import cloud.elrarex.bledebug.Utils;
import cloud.elrarex.bledebug.helpers.DeviceDataTranslator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShellyDevice
{
	/**
	 * Taken from "widgetId" only when that key is present, otherwise left at 0.
	 */
	private int      widgetID                      = 0;
	private String   category                      = "";
	private boolean  cloudConnected                = false;   
	private boolean  cloudEnabled                  = false;  
	private int      channel                       = 0;
	private boolean  discoverable                  = true;
	private boolean  dummy                         = false;
	/**
	 * Defaults to 1. Roller state mapping, isSplit and roller calibration all take a separate path
	 * when this is 1.
	 */
	private int      generation                    = 1;
	private boolean  group                         = false;  
	private String   groupType                     = "";    
	private String   firmwareVersion               = "";     
	private String   hostname                      = "";     
	private String   id                            = "";   
	private String   imageUrl                      = "";     
	private String   localIp                       = "";      
	private String   macAddress                    = "";     
	private String   name                          = "";       
	/**
	 * Stored as a long, but setPosition and the JSON constructor only supply int values.
	 */
	private long     position                      = 0; 
	private int      roomID                        = 0;
	private String   server                        = "";  
	/**
	 * Switches getIdFromMacAddress between a six-character slice and the whole MAC.
	 */
	private boolean  longID                        = false;
	private boolean room                           = false;  
	private boolean  scene                         = false;
	/**
	 * Set from "ison" and, for relay, light and emeter categories, overwritten each time setStatus
	 * succeeds in reading the outputs.
	 */
	private boolean  on                            = false;
	private boolean  online                        = false;
	private boolean  shared                        = false;
	private boolean  statusDownloaded              = false;
	private boolean  thermostatCalibrated          = false;
	private boolean  thermostatMoving              = false;
	/**
	 * Cached by setStatus for thermostats; NaN when the translated lookup fails.
	 */
	private double   thermostatTemperatureTarget   = 0.0;
	private String   type                          = "";
	private boolean  notLocal                      = false;
	/**
	 * Cached from the "position_control" field; only setStatus with category "roller" refreshes
	 * it.
	 */
	private boolean  canControlRollerPosition      = false;
	private JSONObject rollerObject                = new JSONObject();

	/**
	 * setStatus replaces null with an empty object, so the status getters can read from it without
	 * a null check.
	 */
	private JSONObject               status        = new JSONObject();
	/**
	 * Stored exactly as passed to setSettings, so it can become null.
	 */
	private JSONObject               settings      = new JSONObject();


	public static enum TemperatureUnit { CELSIUS, FAHRENHEIT };
	/**
	 * Cached per channel by setStatus for thermostats, falling back to CELSIUS.
	 */
	private TemperatureUnit   operatingTemperatureUnits            = TemperatureUnit.CELSIUS;
	
	public static enum ThermostatState
	{
		UNKNOWN,
		ADJUSTING,
		STOPPED,
		CALIBRATING			
	}
	
	public static enum RollerState
	{
		UNKNOWN,
		OPENING,
		CLOSING,
		STOPPED,
		CALIBRATING			
	}

	/**
	 * Passes requestedState as false, so on later generations the plain words "open", "close" and
	 * "closed" map to STOPPED.
	 */
	public RollerState rollerStateFromAction(String action)
	{
		return rollerStateFromAction(action,false);
	}
	
	/**
	 * The present participles always mean motion, while "open", "close" and "closed" mean motion
	 * only for generation 1 or when requestedState is true. Example: with generation 2, "open" and
	 * false give STOPPED, but with generation 1 they give OPENING. "closed" maps to CLOSING under
	 * the same rule. Any unknown word gives STOPPED, and UNKNOWN is never returned. A null action
	 * makes the string switch throw NullPointerException.
	 */
	public RollerState rollerStateFromAction(String action,boolean requestedState)
	{
		switch (action)
		{
		case "calibrating":	return RollerState.CALIBRATING;
		case "close": 			return (requestedState || getGeneration() <= 1)?RollerState.CLOSING:RollerState.STOPPED;
		case "closing": 		return RollerState.CLOSING;
		case "open":				return (requestedState || getGeneration() <= 1)?RollerState.OPENING:RollerState.STOPPED;
		case "opening":			return RollerState.OPENING;
		case "closed":			return (requestedState || getGeneration() <= 1)?RollerState.CLOSING:RollerState.STOPPED;
		default:						return RollerState.STOPPED;
		}
	}
	
	public ShellyDevice()
	{
	}		

	/**
	 * Builds a placeholder that represents a room: category "room", with both the room and dummy
	 * flags set.
	 */
	public ShellyDevice(int roomID,String name,String imageURL)
	{
		setRoomID(roomID);
		setName(name);
		setImageUrl(imageURL);
		setCategory("room");
		setRoom(true);
		setDummy(true);
	}
		
	/**
	 * Missing keys fall back to optString's empty string or to the listed defaults, so toLowerCase
	 * never runs on null. The category is assigned before setStatus, so the category-based caching
	 * inside setStatus applies to the status loaded here.
	 */
	public ShellyDevice(JSONObject jsonObject)
	{
		if (jsonObject != null)
		{
			// The id and MAC are stored in lowercase, and toJson lowercases them again.
			setId(jsonObject.optString("id").toLowerCase());
			setCategory(jsonObject.optString("category"));
			setCloudConnected(jsonObject.optBoolean("cloud_assoc"));
			setCloudEnabled(jsonObject.optBoolean("cloud"));
			setChannel(jsonObject.optInt("channel",0));
			// An absent "discoverable" key gives the fallback of true.
			setDiscoverable(jsonObject.optBoolean("discoverable",true));
			setFirmwareVersion(jsonObject.optString("fw"));
			setGeneration(jsonObject.optInt("gen",1));
			setHostname(jsonObject.optString("hostname"));
			setImageUrl(jsonObject.optString("image"));
			setLocalIp(jsonObject.optString("ip"));
			setMacAddress(jsonObject.optString("mac").toLowerCase());
			setName(jsonObject.optString("name"));
			setPosition(jsonObject.optInt("position",0));
			setRoomID(jsonObject.optInt("room_id"));
			setServer(jsonObject.optString("server"));
			setShared(jsonObject.optBoolean("shared"));
			setType(jsonObject.optString("type"));
			// "ison" is applied before "status", so for relay, light and emeter devices a
			// successful output lookup inside setStatus overrides it.
			if (jsonObject.has("ison"))
				setOn(jsonObject.optBoolean("ison"));
			if (jsonObject.has("status"))
				setStatus(jsonObject.optJSONObject("status"));
			if (jsonObject.has("widgetId"))
				setWidgetID(jsonObject.optInt("widgetId"));
		}
		else
		{
			// A null source yields a dummy named "DUMMY", with every other field at its default.
			setName("DUMMY");
			setDummy(true);
		}
	}

	/**
	 * Writes the keys the JSON constructor reads, so the result can be fed back into it. The "id"
	 * is written through getId, so it may be the MAC-derived id. Settings, roller and thermostat
	 * caches are not included. A failing put is swallowed and the partly filled object is
	 * returned.
	 */
	public JSONObject toJson()
	{
		JSONObject o = new JSONObject();
		try
		{
			o.put("id",getId().toLowerCase())
					 .put("category",getCategory())
			     .put("channel",getChannel())
			     .put("cloud",isCloudEnabled())
			     .put("cloud_assoc",isCloudConnected())
			     .put("discoverable",isDiscoverable())
			     .put("fw",getFirmwareVersion())
			     .put("gen",getGeneration())
			     .put("hostname",getHostname())
			     .put("image",getImageUrl())
			     .put("ip",getLocalIp())
			     .put("ison",isOn())
			     .put("mac",getMacAddress().toLowerCase())
			     .put("name",getName())
			     .put("position",getPosition())
					 .put("room_id",getRoomID())
			     .put("server",getServer())
			     .put("shared",isShared())
					 .put("status",getStatus())
			     .put("type",getType())
					 .put("widgetId",getWidgetID());
		}
		catch (Exception e)
		{
			
		}
		return o;
	}
	
	public String toJsonString()
	{
		return toJson().toString();
	}
	
	/**
	 * Holds only the compound id, channel and type, for sending several devices in one control
	 * request.
	 */
	public JSONObject toBulkControlJson()
	{
		JSONObject o = new JSONObject();
		try
		{
			o.put("id",getCompoundId())
			     .put("channel", getChannel())
			     .put("type", getType());
		}
		catch (Exception ignore)
		{
			
		}
		return o;
	}

	public String toBulkControlJsonString()
	{
		// Builds the same three keys as toBulkControlJson by joining strings, with the values
		// inserted as they are. Example: id "abc123_1", channel 1 and type "relay" give
		// {"id":"abc123","channel":1,"type":"relay"}.
		return "{\"id\":\""+getCompoundId()+"\",\"channel\":"+getChannel()+",\"type\":\""+getType()+"\"}";
	}
	
	public String getHostname()
	{
		return hostname;
	}

	public void setHostname(String hostname)
	{
		this.hostname = hostname;
	}
	
	public String getMacAddress()
	{
		return macAddress;
	}

	public void setMacAddress(String macAddress)
	{
		this.macAddress = macAddress;
	}
	
	/**
	 * For a 12-character MAC, returns the last six characters, or the whole MAC when longID is
	 * set. Example: "a1b2c3d4e5f6" gives "d4e5f6". Any other non-empty value gives its first six
	 * characters (or itself with longID), and an empty MAC gives "". Without longID, a non-empty
	 * value under six characters makes substring throw.
	 */
	public String getIdFromMacAddress()
	{
		return macAddress.length() == 12?(longID?macAddress:macAddress.substring(macAddress.length()-6)):macAddress.length() > 0?(longID?macAddress:macAddress.substring(0,6)):"";
	}

	public String getLocalIp()
	{
		return localIp;
	}

	public void setLocalIp(String localIp)
	{
		this.localIp = localIp;
	}

	@Override
	public String toString()
	{
		return toJsonString();
	}

	/**
	 * Compares the raw id field rather than getId, so a device whose id comes only from its MAC
	 * compares equal on an empty id. roomID and imageUrl take part here but not in hashCode, which
	 * still keeps equal objects hashing alike.
	 */
	@Override
	public boolean equals(Object obj)
	{
		boolean result = false;
		
		if (obj instanceof ShellyDevice)
		{
			ShellyDevice d = (ShellyDevice) obj;
			result = firmwareVersion.equals(d.firmwareVersion) &&
			         roomID == d.roomID &&
			         id.equals(d.id) &&
			         name.equals(d.name) &&
			         imageUrl.equals(d.imageUrl);
		}
		return result;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Only fields that equals compares are hashed, so equal devices hash alike. Null fields
		// contribute 0 to the hash.
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((firmwareVersion == null) ? 0 : firmwareVersion.hashCode());
		return result;
	}

	public String getFirmwareVersion()
	{
		return firmwareVersion;
	}

	public void setFirmwareVersion(String firmwareVersion)
	{
		this.firmwareVersion = firmwareVersion;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getImageUrl()
	{
		return imageUrl;
	}

	public void setImageUrl(String imageUrl)
	{
		this.imageUrl = imageUrl;
	}

	public int getChannel()
	{
		return channel;
	}
	
	/**
	 * Reads the number after the first "_" in getId. Example: "abc123_2" gives 2, and an id with
	 * no underscore gives 0. A suffix that is not a number makes parseInt throw
	 * NumberFormatException.
	 */
	public int getChannelFromID()
	{
		int channel = 0;
		String[] multiPart = getId().split("_");
		if (multiPart.length > 1)
			channel = Integer.parseInt(multiPart[1]);
		
		return channel;
	}

	public void setChannel(int channel)
	{
		this.channel = channel;
	}
	
	public int getWidgetID()
	{
		return widgetID;
	}

	/**
	 * Like the other setters that return this, it allows calls to be chained after construction.
	 */
	public ShellyDevice setWidgetID(int widgetID)
	{
		this.widgetID = widgetID;		
		return this;
	}

	public String getCategory()
	{
		return category;
	}

	public ShellyDevice setCategory(String category)
	{
		this.category = category;		
		return this;
	}
		
	public boolean isOn()
	{
		return on;
	}

	public void setOn(boolean on)
	{
		this.on = on;
	}

	/**
	 * Falls back to the MAC-derived id when no explicit id is stored.
	 */
	public String getId()
	{
		return id.length() > 0?id:getIdFromMacAddress();
	}
	
	/**
	 * Keeps only the part before the first "_". Example: "abc123_1" gives "abc123", and an empty
	 * id gives "".
	 */
	public String getCompoundId()
	{
		return getId().length() > 0?getId().split("_")[0]:"";
	}

	public ShellyDevice setId(String id)
	{
		this.id = id;
		return this;
	}

	public boolean isDummy()
	{
		return dummy;
	}
	
	public void setDummy(boolean dummy)
	{
		this.dummy = dummy;
	}

	public int getRoomID()
	{
		return roomID;
	}

	public void setRoomID(int roomID)
	{
		this.roomID = roomID;
	}

	public boolean isRoom()
	{
		return room;
	}

	public void setRoom(boolean room)
	{
		this.room = room;
	}
	
	public boolean isGroup()
	{
		return group;
	}

	public ShellyDevice setGroup(boolean group)
	{
		this.group = group;		
		return this;
	}
	
	public String getGroupType()
	{
		return groupType;
	}

	public ShellyDevice setGroupType(String groupType)
	{
		this.groupType = groupType;		
		return this;
	}
	
	public boolean isLongID()
	{
		return longID;
	}

	public void setLongID(boolean longID)
	{
		this.longID = longID;
	}

	public boolean isScene()
	{
		return scene;
	}

	public ShellyDevice setScene(boolean scene)
	{
		this.scene = scene;		
		return this;
	}
	
	public int getGeneration()
	{
		return generation;
	}

	public void setGeneration(int generation)
	{
		this.generation = generation;
	}

	public ShellyDevice setPosition(int position)
	{
		this.position = position;
		return this;		
	}
	
	public long getPosition()
	{
		return position;
	}

	public void setOnline(boolean online)
	{
		this.online = online;
	}

	public boolean isOnline()
	{
		return online;
	}

	public void setCloudConnected(boolean cloudConnected)
	{
		this.cloudConnected = cloudConnected;
	}

	public boolean isCloudConnected()
	{
		return cloudConnected;
	}

	public void setCloudEnabled(boolean cloudEnabled)
	{
		this.cloudEnabled = cloudEnabled;
	}

	public boolean isCloudEnabled()
	{
		return cloudEnabled;
	}

	public void setServer(String server)
	{
		this.server = server;
	}
	
	public String getServer()
	{
		return server;
	}
	
	public String getServerAddress(Context context)
	{
		return server.length() > 0?"https://"+server:Preferences.getString(context,Constants.API_URL);
	}
	
	public String getAssociatedIP()
	{
		return "";
	}
	
	/**
	 * Null is replaced by an empty object first, so getters called from the updates below return
	 * the new status. Categories other than those listed only store the status, and every cached
	 * field keeps its previous value.
	 */
	public void setStatus(JSONObject status)
	{
		this.status = status != null?status:new JSONObject();
		
		switch (getCategory())
		{
		case "relay":
		case "light":
		case "emeter":
			// Any exception, including a cast failure inside isRelayTurnedOn, is ignored, and on
			// keeps its last value.
			try
			{
				setOn(isRelayTurnedOn());
			}
			catch (Exception ignore)
			{	
				
			}
			break;
			
		// Both roller caches are refreshed together, because canControlRollerPosition and
		// getRollerObject return only these cached values.
		case "roller":
			updateRollerObjectFromStatus();
			updateCanControlRollerPositionFromStatus();
			break;
			
		// The three thermostat values are read per channel and cached until the next setStatus.
		case "thermostat":
			updateThermostatTemperatureTargetFromStatus();
			updateThermostatCalibratedFromStatus();
			updateOperatingTemperatureUnitsFromStatus();
			break;
		}
	}
		
	/**
	 * Expects the translated field to be an array of output states indexed by channel. A missing
	 * field or an out-of-range channel yields false, and a value that is not an array makes the
	 * cast throw.
	 */
	public boolean isRelayTurnedOn()
	{
		JSONArray  relaysOn = (JSONArray) DeviceDataTranslator.getTranslatedField(this,"is_output_turned_on");
		
		return relaysOn != null && relaysOn.optBoolean(getChannel());
	}

	/**
	 * Returns "relays" for relay, "lights" for light and emeter, and "" for every other category.
	 */
	public String getControlPathRoot()
	{
		String result = "";
		switch (getCategory())
		{
		case "relay":
		case "light":
		case "emeter":
			result = "relay".equals(getCategory())?"relays":"lights";
			break;
		}
		return result;
	}

	public JSONObject getStatus()
	{
		return status;
	}

	public void setDiscoverable(boolean discoverable)
	{
		this.discoverable = discoverable;
	}

	public boolean isDiscoverable()
	{
		return discoverable;
	}

	public void setShared(boolean shared)
	{
		this.shared = shared;
	}

	public boolean isShared()
	{
		return shared;
	}
	
	/**
	 * Defaults to true only for a generation 1 emeter, and the translator's "is_split" field takes
	 * precedence when it supplies one.
	 */
	public boolean isSplit()
	{
		boolean defaultSplitResult = "emeter".equals(category) && generation == 1; 
		
		return DeviceDataTranslator.getTranslatedFieldBoolean(this,"is_split",defaultSplitResult);
	}

	public void setNotLocal(boolean notLocal)
	{
		this.notLocal = notLocal;
	}

	public boolean isNotLocal()
	{
		return notLocal;
	}
	
	public boolean isSleeping()
	{
		return DeviceDataTranslator.getTranslatedFieldBoolean(this,"sleeping");
	}
	
	/**
	 * Requires the component object to exist and to carry a true "is_valid".
	 */
	public boolean isStatusObjectValid(String componentName)
	{
		JSONObject jsonObject = getStatus().optJSONObject(componentName);
		
		return jsonObject != null && jsonObject.optBoolean("is_valid");
	}
	
	/**
	 * Returns an empty object rather than null, so callers can chain opt* lookups.
	 */
	public JSONObject getStatusObject(String componentName)
	{
		JSONObject jsonObject = getStatus().optJSONObject(componentName);
		
		return jsonObject != null?jsonObject:new JSONObject();
	}

	public JSONArray getStatusArray(String componentName)
	{
		JSONArray jsonArray = getStatus().optJSONArray(componentName);
		
		return jsonArray != null?jsonArray:new JSONArray();
	}
	
	/**
	 * Needs a "sensor" object that has a "motion" key and a true "is_valid".
	 */
	public boolean hasMotionSensor()
	{
		JSONObject sensor = getStatus().optJSONObject("sensor");
		
		return sensor != null && sensor.has("motion") && sensor.optBoolean("is_valid");
	}
	
	/**
	 * Accepts either a valid "tmp" component or the presence of a "temperature:0" object.
	 */
	public boolean hasTemperatureSensor()
	{
		return isStatusObjectValid("tmp") || status.optJSONObject("temperature:0") != null;
	}
	
	/**
	 * Prefers "tmp".value, then "temperature:0".tC, and otherwise returns 0.0, which cannot be
	 * told apart from a real reading of zero.
	 */
	public double getTemperatureValue()
	{
		double temperature = 0.0;
	 
		if (isStatusObjectValid("tmp"))
		{
			JSONObject object = getStatusObject("tmp");
			
			temperature = object.optDouble("value",0.0);
		}
		else
		{
			JSONObject object = status.optJSONObject("temperature:0");
			
			if (object != null)
				temperature = object.optDouble("tC",0.0);
		}
		return temperature;
	}
	
	/**
	 * Looks only at the "tmp" component, so a device reporting through "temperature:0" always gets
	 * "C".
	 */
	public String getTemperatureUnit()
	{
		return getStatusObject("tmp").optString("units","C");
	}

	public boolean hasHumiditySensor()
	{
		return isStatusObjectValid("hum") || status.optJSONObject("humidity:0") != null;
	}
	
	/**
	 * Same order as the temperature lookup: "hum".value first, then "humidity:0".rh, else 0.0.
	 */
	public double getHumidityValue()
	{
		double humidity = 0.0;
		if (isStatusObjectValid("hum"))
		{
			JSONObject object = getStatusObject("hum");
			
			humidity = object.optDouble("value",0.0);
		}
		else
		{
			JSONObject object = status.optJSONObject("humidity:0");
			
			if (object != null)
				humidity = object.optDouble("rh",0.0);
		}
		return humidity;
	}

	public boolean hasLightSensor()
	{
		return isStatusObjectValid("lux");  		
	}				

	public double getLightSensorValue()
	{
		return getStatusObject("lux").optDouble("value",0.0);
	}
	
	public boolean hasIlluminationRepresentation()
	{
		return getStatusObject("lux").has("illumination");
	}

	public String getIlluminationRepresentation()
	{
		return getStatusObject("lux").optString("illumination");
	}

	public String getGasSensorAlarmState()
	{
		return getStatusObject("gas_sensor").optString("alarm_state","unknown");
	}
	
	/**
	 * Only the states "mild" and "heavy" count as a warning; the fallback "unknown" does not.
	 */
	public boolean isGasAlarmWarning()
	{
		String alarmState = getGasSensorAlarmState();
		
		return "mild".equals(alarmState) || "heavy".equals(alarmState);
	}
	
	/**
	 * Both keys are read from the top level of the status, not from a component object.
	 */
	public boolean hasFloodSensor()
	{
		return getStatus().optBoolean("is_valid") && getStatus().has("flood"); 
	}
	
	public boolean isFloodDetected()
	{
		return getStatus().optBoolean("flood");
	}
	
	/**
	 * Shared devices and sleeping devices are never considered reachable locally.
	 */
	public boolean canBeLocal()
	{
		return !shared && !isSleeping();
	}

	public void setStatusDownloaded(boolean statusDownloaded)
	{
		this.statusDownloaded = statusDownloaded;
	}

	public boolean isStatusDownloaded()
	{
		return statusDownloaded;
	}
	
	/**
	 * An absent sensor or state gives an empty string, which reads as not open.
	 */
	public boolean isDoorWindowOpen()
	{
		return "open".equals(getStatusObject("sensor").optString("state"));
	}
	
	public boolean isThermostat()
	{
		return getStatus().has("thermostats");
	}
	
	/**
	 * Picks the thermostats entry at this device's channel; a missing array or index gives an
	 * empty object.
	 */
	public JSONObject getThermostat()
	{
		JSONObject object = getStatusArray("thermostats").optJSONObject(getChannel());
		
		return object != null?object:new JSONObject();
	}

	public JSONObject getThermostatTemperature()
	{
		JSONObject object = getThermostat().optJSONObject("tmp");
		
		return object != null?object:new JSONObject();
	}

	public JSONObject getThermostatTargetTemperature()
	{
		JSONObject object = getThermostat().optJSONObject("target_t");
		
		return object != null?object:new JSONObject();
	}

	public double getThermostatTemperatureValue()
	{
		return getThermostatTemperature().optDouble("value",0.0);
	}

	public boolean isThermostatTargetTemperatureEnabled()
	{
		return getThermostatTargetTemperature().optBoolean("enabled");
	}
	
	public String getThermostatTemperatureUnits()
	{
		return getThermostatTemperature().optString("units","C");
	}

	/**
	 * Units of "C", including the default when the thermostat has no "tmp" object, select 31; any
	 * other units select 87.
	 */
	public int getMaxThermostatTargetTemperature()
	{
		return "C".equals(getThermostatTemperatureUnits())?31:87; 
	}

	/**
	 * Uses the same unit check as the maximum: "C" gives 4 and any other units give 40.
	 */
	public int getMinThermostatTargetTemperature()
	{
		return "C".equals(getThermostatTemperatureUnits())?4:40;
	}

	
	public double getThermostatTargetTemperatureValue()
	{
		return getThermostatTargetTemperature().optDouble("value",0.0);
	}

	
	public String getThermostatTargetTemperatureUnits()
	{
		return getThermostatTargetTemperature().optString("units","C");
	}

	public boolean needsTotalPowerCalculation()
	{
		return "SHEM-3".equals(getType());
	}	

	/**
	 * Adds "power", and "total" minus "total_returned", across every object in "emeters"; entries
	 * that are not objects are skipped. Example: meters {power 100, total 10, total_returned 0}
	 * and {power 50, total 5, total_returned 1} give 150 and 14. A missing key reads as NaN and
	 * makes that sum NaN. Index 0 holds the formatted power and index 1 the formatted consumption.
	 */
	public String[] calculateTotalPower()
	{
		String[] powerValues = new String[2];
		
		JSONArray emeterStatus = getStatusArray("emeters");
		
		double totalPowerWattage     = 0.0;
		double totalPowerConsumption = 0.0;
		
		for (int emeter = 0;emeter < emeterStatus.length();emeter++)
		{
			JSONObject consumption = emeterStatus.optJSONObject(emeter);
			if (consumption != null)
			{
				totalPowerWattage += consumption.optDouble("power");
				totalPowerConsumption += consumption.optDouble("total") - consumption.optDouble("total_returned");
			}
		}
		powerValues[0] = Utils.formatWattage(totalPowerWattage,false);
		powerValues[1] = Utils.formatWattage(totalPowerConsumption,true);
		
		return powerValues;
	}

	public void setSettings(JSONObject settings)
	{
		this.settings = settings;
	}

	public JSONObject getSettings()
	{
		return settings;
	}
	
	/**
	 * Each reports* method checks whether the translator knows the named field for this device,
	 * and the matching getter then fetches its value under the same name.
	 */
	public boolean reportsTemperature()
	{
		return DeviceDataTranslator.containsKey(this, "temperature_value");
	}

	public double getTemperatureFromStatus()
	{
		return DeviceDataTranslator.getTranslatedFieldDouble(this,"temperature_value");
	}
	
	public boolean hasBattery()
	{
		return DeviceDataTranslator.containsKey(this, "battery_level_percentage");
	}
	
	public int getBatteryLevel()
	{
		return DeviceDataTranslator.getTranslatedFieldInt(this,"battery_level_percentage");
	}
	
	public boolean isPoweredExternally()
	{
		return DeviceDataTranslator.getTranslatedFieldBoolean(this,"external_power");
	}
	
	public boolean reportsHumidity()
	{
		return DeviceDataTranslator.containsKey(this, "humidity_value");
	}
	
	public int getHumidityFromStatus()
	{
		return DeviceDataTranslator.getTranslatedFieldInt(this,"humidity_value"); 
	}
	
	public boolean reportsIlluminance()
	{
		return DeviceDataTranslator.containsKey(this, "illumination_value");
	}
	
	public double getIlluminanceValue()
	{
		return DeviceDataTranslator.getTranslatedFieldDouble(this, "illumination_value");
	}
	
	public boolean reportsMotion()
	{
		return DeviceDataTranslator.containsKey(this, "motion_detected");
	}
	
	public boolean isMotionDetected()
	{
		return DeviceDataTranslator.getTranslatedFieldBoolean(this, "motion_detected");
	}
	
	public boolean reportsGasConcentration()
	{
		return DeviceDataTranslator.containsKey(this, "gas_concentration");
	}
	
	public int getGasConcentrationFromStatus()
	{
		return DeviceDataTranslator.getTranslatedFieldInt(this,"gas_concentration");
	}

	public boolean reportsGasAlarm()
	{
		return DeviceDataTranslator.containsKey(this, "gas_alarm_state");
	}
	
	public String getGasAlarmStateFromStatus()
	{
		return  DeviceDataTranslator.getTranslatedFieldString(this, "gas_alarm_state");
	}

	public boolean reportsDoorOpenState()
	{
		return DeviceDataTranslator.containsKey(this, "door_open_state");
	}
	
	/**
	 * The check ignores case and accepts any state that starts with "open", so "Open" and "opened"
	 * both count.
	 */
	public boolean isDoorInOpenState()
	{
	   String doorState = DeviceDataTranslator.getTranslatedFieldString(this,"door_open_state").toLowerCase();
	   
	   return doorState.startsWith("open");
	}
	
	public boolean reportsTiltAngle()
	{
		return DeviceDataTranslator.containsKey(this, "tilt_angle");
	}

	public boolean reportsPowerConsumptionCurrent()
	{
		return DeviceDataTranslator.containsKey(this, "power_consumption_current");
	}

	public boolean reportsPowerConsumptionTotal()
	{
		return DeviceDataTranslator.containsKey(this, "power_consumption_total");
	}

	public double getPowerConsumptionCurrent()
	{
		return DeviceDataTranslator.getTranslatedFieldDouble(this,"power_consumption_current");
	}

	public double getPowerConsumptionTotal()
	{
		return DeviceDataTranslator.getTranslatedFieldDouble(this,"power_consumption_total");
	}
	
	public double getTiltAngleFromStatus()
	{
		return DeviceDataTranslator.getTranslatedFieldDouble(this,"tilt_angle");
	}
	
	public boolean reportsSmokeDetection()
	{
		return DeviceDataTranslator.containsKey(this, "smoke_detected");
	}
	
	public boolean isSmokeDetected()
	{
		return DeviceDataTranslator.getTranslatedFieldBoolean(this,"smoke_detected");
	}
	
	public boolean reportsMoisture()
	{
		return DeviceDataTranslator.containsKey(this, "flood_detected");
	}
	
	public boolean isMoistureDetected()
	{
		return DeviceDataTranslator.getTranslatedFieldBoolean(this,"flood_detected");
	}
	
	/**
	 * Falls back to port 80 when the translator supplies no "http_port".
	 */
	public int getHttpPort()
	{
		return DeviceDataTranslator.getTranslatedFieldInt(this,"http_port",80);
	}
	
	
	public String getMainSensor()
	{
		return DeviceDataTranslator.getTranslatedFieldString(this,"main_sensor");
	}
	
	/**
	 * Any value that is not an array, including null, is replaced by an empty array.
	 */
	public JSONArray getAdditionalSensors()
	{
		Object additionalSensors = DeviceDataTranslator.getTranslatedField(this, "additional_sensors");
		return additionalSensors instanceof JSONArray ?(JSONArray) additionalSensors:new JSONArray();
	}
	
	/**
	 * Called only from setStatus for thermostats, so the cached flag can lag behind a status set
	 * under another category.
	 */
	private void updateThermostatCalibratedFromStatus()
	{
		thermostatCalibrated = DeviceDataTranslator.getTranslatedFieldBoolean(this,"is_calibrated");
	}
	
	public double getThermostatTemperatureTarget()
	{
		return thermostatTemperatureTarget;
	}

	public void setThermostatTemperatureTarget(double thermostatTemperatureTarget)
	{
		this.thermostatTemperatureTarget = thermostatTemperatureTarget;
	}
	
	public void setThermostatMoving(boolean thermostatMoving)
	{
		this.thermostatMoving = thermostatMoving;
	}

	public boolean isThermostatMoving()
	{
		return thermostatMoving;
	}

	/**
	 * Expects an array of targets indexed by channel. A missing index gives optDouble's NaN, and a
	 * null or non-array field is caught and also yields NaN.
	 */
	private void updateThermostatTemperatureTargetFromStatus()
	{
		try
		{
			JSONArray temperatureTargets = (JSONArray) DeviceDataTranslator.getTranslatedField(this,"temperature_target");
		  thermostatTemperatureTarget = temperatureTargets.optDouble(getChannel());
		}
		catch (Exception ignore)
		{
			thermostatTemperatureTarget = Double.NaN;
		}
	}
	
	public TemperatureUnit getOperatingTemperatureUnits()
	{
		return operatingTemperatureUnits;
	}
	
	/**
	 * Only the exact string "F" at this channel selects FAHRENHEIT. Any other value, a missing
	 * index or a failed lookup gives CELSIUS.
	 */
	private void updateOperatingTemperatureUnitsFromStatus()
	{
		try
		{
			JSONArray temperatureUnits = (JSONArray) DeviceDataTranslator.getTranslatedField(this,"temperature_units_set");
			operatingTemperatureUnits = "F".equals(temperatureUnits.optString(getChannel()))?TemperatureUnit.FAHRENHEIT:TemperatureUnit.CELSIUS; 
		}
		catch (Exception ignore)
		{
			operatingTemperatureUnits = TemperatureUnit.CELSIUS; 
		}
	}
	
	public boolean isThermostatCalibrated()
	{
		return thermostatCalibrated;
	}
		
	public boolean hasEMeterRelay()
	{
		return DeviceDataTranslator.containsKey(this, "is_output_turned_on");  
	}
	
	/**
	 * The three phase getters each turn a non-array value into an empty array, so the per-channel
	 * lookups below never see null.
	 */
	public JSONArray getAllPhasesActivePower()
	{
		Object activePower = DeviceDataTranslator.getTranslatedField(this,"active_power_meters");
		
		return activePower instanceof JSONArray?(JSONArray) activePower:new JSONArray();
	}
	
	public JSONArray getAllPhasesPowerFactor()
	{
		Object powerFactor = DeviceDataTranslator.getTranslatedField(this,"power_factor_meters");
		
		return powerFactor instanceof JSONArray?(JSONArray) powerFactor:new JSONArray();
	}

	public JSONArray getAllPhasesVoltage()
	{
		Object voltage = DeviceDataTranslator.getTranslatedField(this,"voltage_meters");

		return voltage instanceof JSONArray?(JSONArray) voltage:new JSONArray();
	}
	
	/**
	 * NaN marks a channel the meter does not report, so callers can tell it apart from a real
	 * reading of zero.
	 */
	public double getActivePower(int channel)
	{
		return getAllPhasesActivePower().optDouble(channel,Double.NaN);
	}

	public double getPowerFactor(int channel)
	{
		return getAllPhasesPowerFactor().optDouble(channel,Double.NaN);
	}
	
	public double getVoltage(int channel)
	{
		return getAllPhasesVoltage().optDouble(channel,Double.NaN);
	}
	
	/**
	 * Returns -1 when the field is missing, is not an array, or has no entry at this channel.
	 */
	public int getRollerPosition()
	{
		Object position = DeviceDataTranslator.getTranslatedField(this, "roller_position"); 
		
		return position instanceof JSONArray?((JSONArray) position).optInt(getChannel(),-1):-1;
	}

	
	/**
	 * Goes through the one-argument mapping, so requestedState is false. A null field gives
	 * STOPPED, while a non-array value makes the cast throw.
	 */
	public RollerState getRollerState()
	{
		Object  rollerState     = DeviceDataTranslator.getTranslatedField(this,"roller_state");
		
		return rollerState != null?rollerStateFromAction(((JSONArray) rollerState).optString(getChannel())):RollerState.STOPPED;
	}

	/**
	 * CALIBRATING counts as moving, because only STOPPED is treated as at rest.
	 */
	public boolean isRollerMoving()
	{
		return getRollerState() != RollerState.STOPPED;
	}

	public boolean isRollerOpening()
	{
		return getRollerState() == RollerState.OPENING;
	}
	
	public boolean isRollerClosing()
	{
		return getRollerState() == RollerState.CLOSING;
	}
	
	/**
	 * For generation 1, every position except 101 and 112 counts as calibrated, including -1 when
	 * no position is reported. Later generations also need the cached position-control flag and a
	 * position of 0 or more. Example: generation 2 with position control and position 40 gives
	 * true, and the same device with position -1 gives false.
	 */
	public boolean isRollerCalibrated()
	{
		boolean calibrated = false;
		int generation = getGeneration();
		
		switch (generation)
		{
		case 1:
			int rollerPosition = getRollerPosition();
			calibrated = rollerPosition != 101 && rollerPosition != 112;
			break;
			
		default:
			calibrated = canControlRollerPosition() && getRollerPosition() >= 0; 
			break;
		}
		return calibrated;
	}	
	
	/**
	 * Generation 1 reads a dedicated translated flag, while later generations rely on the roller
	 * state word "calibrating".
	 */
	public boolean isRollerCalibrating()
	{
		boolean calibrating = false;
		int     generation = getGeneration();
		
		switch (generation)
		{
		case 1:
			calibrating = DeviceDataTranslator.getTranslatedFieldBoolean(this,"roller_calibrating");
			break;
		
		default:
			calibrating  = getRollerState() == RollerState.CALIBRATING;
			break;
		}
		return calibrating;
	} 
	
	public boolean canControlRollerPosition()
	{
		return canControlRollerPosition;
	}

	private void updateCanControlRollerPositionFromStatus()
	{
		canControlRollerPosition = DeviceDataTranslator.getTranslatedFieldBoolean(this, "position_control"); 
	}

	public JSONObject getRollerObject()
	{
		return rollerObject;
	}

	/**
	 * Any value that is not a JSON object, including null, is stored as an empty object, so
	 * getRollerObject never returns null.
	 */
	private void updateRollerObjectFromStatus()
	{
		Object rollerObject = DeviceDataTranslator.getTranslatedField(this, "roller_object"); 
		this.rollerObject = rollerObject instanceof JSONObject?(JSONObject) rollerObject:new JSONObject();
	}
}
