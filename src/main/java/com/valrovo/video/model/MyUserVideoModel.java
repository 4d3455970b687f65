/*
 * One saved-video row, whose videoData holds the video's JSON text. getVideoModel converts that
 * text into a VideoModel.
 */
package com.valrovo.video.model;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MyUserVideoModel {

	private long videoId;

	private String videoData;

	private int videoType;

	private Date createDate;

	public long getVideoId() {
		return videoId;
	}

	public void setVideoId(long videoId) {
		this.videoId = videoId;
	}

	public String getVideoData() {
		return videoData;
	}

	public void setVideoData(String videoData) {
		this.videoData = videoData;
	}

	public int getVideoType() {
		return videoType;
	}

	public void setVideoType(int videoType) {
		this.videoType = videoType;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	/**
	 * Builds a new VideoModel on each call. If videoData is not a JSON object, the error is
	 * printed and a VideoModel with all fields at their defaults is returned.
	 */
	public VideoModel getVideoModel() {
		VideoModel videoModel = new VideoModel();
		try {
			JSONObject videoJson = new JSONObject(videoData);
			videoModel.setVideoModel(videoJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return videoModel;
	}
}
