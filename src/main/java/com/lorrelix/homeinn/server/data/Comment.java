/*
 * Holds one review's content, time, grade, reply and user, all as Strings with getters only;
 * unlike the result types, it does not extend BaseResult.
 */
package com.lorrelix.homeinn.server.data;

public class Comment {
	private String content;
	private String created_at;
	private String grade;
	private String reply;
	private String user;

	public String getContent() {
		return content;
	}

	public String getCreated_at() {
		return created_at;
	}

	public String getGrade() {
		return grade;
	}

	public String getReply() {
		return reply;
	}

	public String getUser() {
		return user;
	}
}
