package com.miritia.market.model.member;

/**
 * A comment on an app: parsed with Gson from the comment lists (id, username, userimg, content,
 * creat_at "yyyy-MM-dd HH:mm", support, adminreply) or read from the local comment table.
 */
public class CommentInfo {
	public String id;
	public String username;
	public String userimg;
	public String content;
	public String creat_at;
	public String support;
	public String adminreply;
}
