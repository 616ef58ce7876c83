/*
 * Holds one device's details as a plain serializable bean: identity and cloud fields, location
 * text, and the latest readings and switch states. Each getter and setter returns or stores its
 * value unchanged, with no validation, so any value is accepted, including null for the
 * object-typed fields.
 */
package com.normenix.freshair.entity;

import java.io.Serializable;

/**
 * 设备实体
 * 
 */

public class AFDevice implements Serializable {

	/**
	 * Kept fixed so serialized copies stay readable after fields are added or removed; changing it
	 * makes earlier serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 4251774095962573737L;

	private String name; // 设备名字
	/**
	 * Online state is kept as text, not a boolean, and a new instance starts as "true".
	 */
	private String status = "true"; // 在线离线
	private String mode; // 设备工作模式
	/**
	 * Wind volume appears twice, as this text and as the Integer windQuantity; their setters are
	 * independent, so nothing keeps the two in step.
	 */
	private String airVolume; // 风量
	private String city; // 所在城市
	private String company; // 所在公司
	private String space; // 所在空间ID

	// ---------------------自定义 开始------------------------------------------------------

	private String pic; // 小图标
	private String home;

	// ------------------------------------------------------------------
	private long deviceId; // 设备id
	/**
	 * The long ids default to 0 until set, so 0 cannot be told apart from an unset id.
	 */
	private long owner;
	private long subDomainId; // 产品id
	private String aesKey;
	private String physicalDeviceId; // 物理id
	private long gatewayDeviceId; // 网关id
	private long rootId; // 主账号id
	private String subDomain; // 子域名

	private String local; // 本地
	/**
	 * The display readings are Integer and start as null; unboxing one into an int before it is
	 * set throws NullPointerException.
	 */
	private Integer inDoorPm25; // pm2.5    展示性数据
	private Integer co2; // co2         展示性数据
	private Integer tvos; // tvos        展示性数据
	private Integer inDoorTemperature; // 室内温度      展示性数据
	/**
	 * The switch fields start at 0 rather than null, so they unbox safely on a fresh instance;
	 * workModel, windQuantity and indoorPA have no default.
	 */
	private Integer deviceOnOff = 0; // 开关机
	private Integer workModel; // 模式

	private Integer windQuantity; // 风量
	private Integer indoorPA; // 室内pa
	private Integer timingOnOff = 0; // 定时开关
	private Integer savingOnOff = 0; // 节能开关
	private Integer ionOnOff = 0; // 负离子开关
	private Integer uvOnOff = 0; // 紫外线开关
	private Integer warmOnOff = 0; // 预热开

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the stored text, so callers must compare it with equals rather than treat it as a
	 * boolean.
	 */
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public String getAirVolume() {
		return airVolume;
	}

	public void setAirVolume(String airVolume) {
		this.airVolume = airVolume;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public String getHome() {
		return home;
	}

	public void setHome(String home) {
		this.home = home;
	}

	public long getDeviceId() {
		return deviceId;
	}

	/**
	 * Takes a primitive long, so a missing id cannot be passed as null.
	 */
	public void setDeviceId(long deviceId) {
		this.deviceId = deviceId;
	}

	public long getOwner() {
		return owner;
	}

	public void setOwner(long owner) {
		this.owner = owner;
	}

	public long getSubDomainId() {
		return subDomainId;
	}

	public void setSubDomainId(long subDomainId) {
		this.subDomainId = subDomainId;
	}

	public String getAesKey() {
		return aesKey;
	}

	public void setAesKey(String aesKey) {
		this.aesKey = aesKey;
	}

	public String getPhysicalDeviceId() {
		return physicalDeviceId;
	}

	public void setPhysicalDeviceId(String physicalDeviceId) {
		this.physicalDeviceId = physicalDeviceId;
	}

	public long getGatewayDeviceId() {
		return gatewayDeviceId;
	}

	public void setGatewayDeviceId(long gatewayDeviceId) {
		this.gatewayDeviceId = gatewayDeviceId;
	}

	public long getRootId() {
		return rootId;
	}

	public void setRootId(long rootId) {
		this.rootId = rootId;
	}

	public String getSubDomain() {
		return subDomain;
	}

	public void setSubDomain(String subDomain) {
		this.subDomain = subDomain;
	}

	public String getLocal() {
		return local;
	}

	public void setLocal(String local) {
		this.local = local;
	}

	public Integer getInDoorPm25() {
		return inDoorPm25;
	}

	public void setInDoorPm25(Integer inDoorPm25) {
		this.inDoorPm25 = inDoorPm25;
	}

	public Integer getCo2() {
		return co2;
	}

	public void setCo2(Integer co2) {
		this.co2 = co2;
	}

	public Integer getTvos() {
		return tvos;
	}

	public void setTvos(Integer tvos) {
		this.tvos = tvos;
	}

	public Integer getInDoorTemperature() {
		return inDoorTemperature;
	}

	public void setInDoorTemperature(Integer inDoorTemperature) {
		this.inDoorTemperature = inDoorTemperature;
	}

	public Integer getDeviceOnOff() {
		return deviceOnOff;
	}

	/**
	 * Accepts null, which replaces the 0 default and brings back the unboxing risk.
	 */
	public void setDeviceOnOff(Integer deviceOnOff) {
		this.deviceOnOff = deviceOnOff;
	}

	public Integer getWorkModel() {
		return workModel;
	}

	public void setWorkModel(Integer workModel) {
		this.workModel = workModel;
	}

	public Integer getWindQuantity() {
		return windQuantity;
	}

	public void setWindQuantity(Integer windQuantity) {
		this.windQuantity = windQuantity;
	}

	public Integer getIndoorPA() {
		return indoorPA;
	}

	public void setIndoorPA(Integer indoorPA) {
		this.indoorPA = indoorPA;
	}

	public Integer getTimingOnOff() {
		return timingOnOff;
	}

	public void setTimingOnOff(Integer timingOnOff) {
		this.timingOnOff = timingOnOff;
	}

	public Integer getSavingOnOff() {
		return savingOnOff;
	}

	public void setSavingOnOff(Integer savingOnOff) {
		this.savingOnOff = savingOnOff;
	}

	public Integer getIonOnOff() {
		return ionOnOff;
	}

	public void setIonOnOff(Integer ionOnOff) {
		this.ionOnOff = ionOnOff;
	}

	public Integer getUvOnOff() {
		return uvOnOff;
	}

	public void setUvOnOff(Integer uvOnOff) {
		this.uvOnOff = uvOnOff;
	}

	public Integer getWarmOnOff() {
		return warmOnOff;
	}

	public void setWarmOnOff(Integer warmOnOff) {
		this.warmOnOff = warmOnOff;
	}

	/**
	 * city, company and space are free text with no format checks.
	 */
	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getSpace() {
		return space;
	}

	public void setSpace(String space) {
		this.space = space;
	}
}
