/*
 * Plain holder for one user's numeric id, nickname and integer score, with a getter and setter per
 * field and no other logic.
 */
package com.cyridor.app.bean;

public class TopUser {
	private long userId;
	private String nickname;
	private int score;

	public void setUserId(long userId) {
		this.userId = userId;
	}
	
	public long getUserId(){
		return userId;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	
	public String getNickname(){
		return nickname;
	}

	public void setScore(int score) {
		this.score = score;
	}
	
	public int getScore(){
		return score;
	}
	
}
