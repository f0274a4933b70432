/*
 * Reads and writes coordination-message records through one shared HRBaseServiceHelper bound to
 * the tsrbs_coordinationmsg entity. Cross-domain messages are created empty with only their type
 * set, for the caller to fill and save. In-domain messages are built from a message map and saved
 * at once. After that, the msgstatus field tracks consumption: rows with "B" are listed as not
 * consumed, rows with "A" count as consumed, and writeMsgStatus overwrites the value for one id.
 */
package kd.tsc.tsrbs.business.domain.service;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.tsc.tsrbs.common.constants.coordination.CoordMsgTypeEnum;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @desc 协调消息领域服务
 * 
 */
public class CoordinationMsgDomainService {

	private static final HRBaseServiceHelper REPOSITORY = new HRBaseServiceHelper("tsrbs_coordinationmsg");

	public boolean isMsgExists(Long msgCenterBoId) {
		// True when any row has this msgcenterbo value, however many rows match.
		return REPOSITORY.isExists(new QFilter("msgcenterbo", "=", msgCenterBoId));
	}

	public DynamicObject newCrossDomainCoordinationMsg() {

		DynamicObject emptyCoordMsg = REPOSITORY.generateEmptyDynamicObject();
		// Nothing is saved here; the caller fills the record and passes it to saveCoordinationMsg.
		emptyCoordMsg.set("msgType", CoordMsgTypeEnum.CROSS_DOMAIN.getNumber());

		return emptyCoordMsg;
	}

	/**
	 * 
	 * @desc 保存域内协调消息
	 * 
	 * @param messageInfo - 消息内容体
	 * 
	 */
	public DynamicObject saveInDomainCoordinationMsg(Map<String, Object> messageInfo) {

		DynamicObject newCoordMsg = REPOSITORY.generateEmptyDynamicObject();

		newCoordMsg.set("msgType", CoordMsgTypeEnum.IN_DOMAIN.getNumber());

		// 接收订阅消息的公众号id
		String msgPubNo = (String) messageInfo.get("msgPubNo");

		String msgNumber = (String) messageInfo.get("msgNumber");
		String msgTitle = (String) messageInfo.get("msgTitle");
		String msgDesc = (String) messageInfo.get("msgDesc");
		// This key is lowercase, unlike the camelCase keys around it, so callers must use that
		// exact spelling. A missing key gives null and is stored as null, while a value of another
		// type makes the cast throw.
		String msgStatus = (String) messageInfo.get("msgstatus");
		// 发送人Id
		Long senderId = (Long) messageInfo.get("senderId");
		// 发送时间
		Date sendTime = (Date) messageInfo.get("sendTime");
		// 消息的请求内容
		String params = (String) messageInfo.get("params");
		// 消息所属的中心
		Object msgCloud = messageInfo.get("msgCloud");
		// 消息所属的业务模块
		Object msgApp = messageInfo.get("msgApp");

		newCoordMsg.set("number", msgNumber);
		newCoordMsg.set("name", msgTitle);
		newCoordMsg.set("status", "C");
		newCoordMsg.set("enable", "1");
		newCoordMsg.set("description", msgDesc);
		newCoordMsg.set("index", 0);
		newCoordMsg.set("issyspreset", 0);

		newCoordMsg.set("msgcloud", msgCloud);
		newCoordMsg.set("msgapp", msgApp);
		newCoordMsg.set("msgsubno", msgPubNo);
		newCoordMsg.set("msgstatus", msgStatus);
		newCoordMsg.set("sender", senderId);
		newCoordMsg.set("sendtime", sendTime);
		newCoordMsg.set("msgcontent", params);

		// 批量消息分组设置
		if (ObjectUtils.isNotEmpty(messageInfo.get("groupNumber"))) {
			newCoordMsg.set("groupnum", messageInfo.get("groupNumber"));
		}
		if (ObjectUtils.isNotEmpty(messageInfo.get("groupSeq"))) {
			newCoordMsg.set("groupseq", messageInfo.get("groupSeq"));
		}
		if (ObjectUtils.isNotEmpty(messageInfo.get("groupCount"))) {
			newCoordMsg.set("groupcount", messageInfo.get("groupCount"));
		}

		// 持久化
		HRBaseUtils.setSysField(newCoordMsg);
		// setSysField runs first so that the system fields are filled in on the persisted row.
		saveCoordinationMsg(newCoordMsg);

		return newCoordMsg;
	}

	public void saveCoordinationMsg(DynamicObject newCoordinationMsg) {
		REPOSITORY.saveOne(newCoordinationMsg);
	}

	public boolean isMsgConsumed(Long id) {
		QFilter qFilter = new QFilter("id", "=", id);
		// Both conditions must hold, so an unknown id or any status other than "A" gives false.
		qFilter.and("msgstatus", "=", "A");
		return REPOSITORY.isExists(qFilter);
	}

	public void writeMsgStatus(long msgId, String msgStatus) {
		// Loads the whole record, changes only msgstatus and saves it back.
		DynamicObject dy = REPOSITORY.queryOne(msgId);
		dy.set("msgstatus", msgStatus);
		REPOSITORY.saveOne(dy);
	}

	/** 查询未消费的
	 */
	public DynamicObject[] getNotConsumedMsg() {
		QFilter msgStatusFilter = new QFilter("msgstatus", "=", "B");
		// Only these fields are loaded, so callers should read nothing else from the returned
		// objects.
		return REPOSITORY.query("id , number , name , msgapp , msgcloud , groupnum , groupseq , msgsubno", msgStatusFilter.toArray());
	}
}
