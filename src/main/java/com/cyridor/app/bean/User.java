/*
 * Mutable holder for a user's profile fields, such as ids, an integer gender, and text fields like
 * job, relation, avatar, city and photo. Each field has a plain getter and setter with no checks,
 * so every string stays null until it is set.
 */
package com.cyridor.app.bean;

public class User {
	private int gender;
	private String job;
	/**
	 * Stored as a String here, while TopUser keeps its user id as a long.
	 */
	private String userId;
	private String username;
	private String nickname;
	/**
	 * Stored as a String here, while ContacterDao stores relation in an integer column and reads
	 * it back as an int.
	 */
	private String relation;
	private String intro;
	private String avatar;
	private String city;
	private String signature;
	private String photo;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
	
	public int getGender(){
		return gender;
	}
	
	public void setGender(int gender){
		this.gender = gender;
	}

    public void setJob(String job) {
        this.job = job;
    }

	public String getJob() {
		return job;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	
	public String getNickname(){
		return nickname;
	}
	
	public void setRelation(String relation){
		this.relation = relation;
	}
	
	public String getRelation(){
		return relation;
	}
	
	public void setIntro(String intro){
		this.intro = intro;
	}
	
	public String getIntro(){
		return intro;
	}
	
	public void setAvatar(String avatar){
		this.avatar = avatar;
	}
	
	public String getAvatar(){
		return avatar;
	}
	
	public void setCity(String city){
		this.city = city;
	}
	
	public String getCity(){
		return city;
	}
	
	public void setSignature(String signature){
		this.signature = signature;
	}
	
	public String getSignature(){
		return signature;
	}
	
	public void setPhoto(String photo){
		this.photo = photo;
	}
	
	public String getPhoto(){
		return photo;
	}
	
}
