/*
 * Builds and starts server requests for the members of a group and for member tags within a group.
 * Each method gets a base URL for an endpoint path from VisionManager, appends the auth parameters
 * and then its own query parameters, and passes the URL to asyncLoad. asyncLoad returns the
 * running task and reports to the given callback. No state is kept here beyond the shared
 * instance.
 */
package object.chinav.client.common;

import android.content.Context;
import android.text.TextUtils;

public class MemberManager extends VisionManager {
	private static MemberManager sInstance;

	/*
	 * 单例实现 
	 */
	public static MemberManager shareInstance(Context context) {
		// The first call creates the instance with its context; later calls return that same
		// instance and ignore the context passed in.
		if (sInstance == null) {
			sInstance = new MemberManager(context);
		}
		return sInstance;
	}

	public MemberManager(Context context) {
		super(context);
	}

	/**
	 * 添加新成员
	 */
	public BaseAsyncTask doMemberAdd(int groupId, String name, String mobile, int memberId, LoaderCallback from) {
		StringBuilder sb = getApiBaseURL("m/add");
		appendAuthParams(sb);
		appendParam(sb, "group_id", groupId);// 所属组ID
		// Name and mobile are sent only when non-empty, and member_id only when positive, so a
		// call with an empty mobile and a memberId of 0 sends just group_id and name after the
		// auth parameters.
		if (!TextUtils.isEmpty(name)) {
			appendParam(sb, "name", name);// 名称
		}
		if (!TextUtils.isEmpty(mobile)) {
			appendParam(sb, "mobile", mobile); // 手机号码
		}
		if (memberId > 0) {
			appendParam(sb, "member_id", memberId);// 该关联用户ID
		}
		return asyncLoad(sb.toString(), from);
	}

	/**
	 * 编辑成员信息
	 */
	public BaseAsyncTask doMemberEdit(int id, String name, LoaderCallback from) {
		StringBuilder sb = getApiBaseURL("m/edit");
		appendAuthParams(sb);
		if (!TextUtils.isEmpty(name)) {
			appendParam(sb, "name", name);// 名称
		}
		// Here the member id is optional as well: with id 0 only the name is sent.
		if (id > 0) {
			appendParam(sb, "member_id", id);// 成员ID
		}
		return asyncLoad(sb.toString(), from);
	}

	/**
	 * 获取指定组的成员列表
	 */
	public BaseAsyncTask doMemberList(int groupId, LoaderCallback from) {
		StringBuilder sb = getApiBaseURL("m/list");
		appendAuthParams(sb);
		appendParam(sb, "group_id", groupId);// 用户分组ID
		return asyncLoad(sb.toString(), from);
	}

	/**
	 * 删除指定成员
	 */
	public BaseAsyncTask doMemberRemove(int id, LoaderCallback from) {
		StringBuilder sb = getApiBaseURL("m/del");
		appendAuthParams(sb);
		// This endpoint takes the member under the key "id", not "member_id" as the add and edit
		// calls use.
		appendParam(sb, "id", id);
		return asyncLoad(sb.toString(), from);
	}

	/**
	 * 添加新标签
	 */
	public BaseAsyncTask doMemberTagAdd(int groupId, String name, LoaderCallback from) {
		StringBuilder sb = getApiBaseURL("mtag/add");
		appendAuthParams(sb);
		appendParam(sb, "group_id", groupId);// 所属组ID
		appendParam(sb, "name", name);// 标签名称
		return asyncLoad(sb.toString(), from);
	}

	/**
	 * 添加新成员到指定标签
	 */
	public BaseAsyncTask doMemberTagAddMember(int id, String memberIds, LoaderCallback from) {
		StringBuilder sb = getApiBaseURL("mtag/add_member");
		appendAuthParams(sb);
		appendParam(sb, "tag_id", id);// 标签ID
		// memberIds is one string, so "3,7,12" adds three members to the tag in a single request.
		appendParam(sb, "member_id", memberIds);// 需要加入标签的用户ID，多个用户时以","分隔
		return asyncLoad(sb.toString(), from);
	}

	/**
	 * 编辑标签信息
	 */
	public BaseAsyncTask doMemberTagEdit(int id, String name, LoaderCallback from) {
		StringBuilder sb = getApiBaseURL("mtag/edit");
		appendAuthParams(sb);
		appendParam(sb, "tag_id", id);// 标签ID
		appendParam(sb, "name", name);// 标签名称
		return asyncLoad(sb.toString(), from);
	}

	/**
	 * 获取成员标签详细信息
	 */
	public BaseAsyncTask doMemberTagGetInfo(int id, LoaderCallback from) {
		StringBuilder sb = getApiBaseURL("mtag/get_info");
		appendAuthParams(sb);
		appendParam(sb, "tag_id", id);// 标签ID
		return asyncLoad(sb.toString(), from);
	}

	/**
	 * 获取指定组的标签列表
	 */
	public BaseAsyncTask doMemberTagList(int groupId, LoaderCallback from) {
		StringBuilder sb = getApiBaseURL("mtag/list");
		appendAuthParams(sb);
		appendParam(sb, "group_id", groupId);// 所属组ID
		return asyncLoad(sb.toString(), from);
	}

	/**
	 * 删除指定标签
	 */
	public BaseAsyncTask doMemberTagRemove(int id, LoaderCallback from) {
		StringBuilder sb = getApiBaseURL("mtag/del");
		appendAuthParams(sb);
		appendParam(sb, "tag_id", id);// 标签ID
		return asyncLoad(sb.toString(), from);
	}

	/**
	 * 把成员从标签中删除
	 */
	public BaseAsyncTask doMemberTagRemoveMember(int id, String memberIds, LoaderCallback from) {
		StringBuilder sb = getApiBaseURL("mtag/del_member");
		appendAuthParams(sb);
		appendParam(sb, "tag_id", id);// 标签ID
		// Takes the same comma-separated form as doMemberTagAddMember, so "3,7" removes two
		// members from the tag.
		appendParam(sb, "member_id", memberIds);// 关联用户ID，多个以","分隔
		return asyncLoad(sb.toString(), from);
	}

}
