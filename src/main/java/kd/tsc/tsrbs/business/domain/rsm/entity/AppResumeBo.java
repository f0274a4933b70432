/*
 * Serializable holder for one application file: the resume object, optional delivery and position,
 * a talent link, third-party ids, and the requesting user's visibility context. A map from entry
 * entity name to a collection of sub-rows lets callers store rows with setEntry and read them
 * back. getEntry and getEntryIR never return null. getEntryList and getEntryListIR return the
 * stored collection itself, which is null for allowed names that were never set. The IR variants
 * accept only the entry names that ResumeMetadataService returns for "tsirm_srrsm" with "3".
 */
package kd.tsc.tsrbs.business.domain.rsm.entity;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tsc.tsrbd.business.domain.rsmmetadata.service.ResumeMetadataService;
import kd.tsc.tsrbd.common.constants.rsm.ResumeConstants;

/**
 * 申请文件信息实体
 */
public final class AppResumeBo implements Serializable {

    private static final long serialVersionUID = -5622587818114996623L;

    private DynamicObject rsm;
    private DynamicObject delivery;
    private DynamicObject position;
    private Long talentId;

    /**
     * Package-private like the context fields below, so classes in this package can set it
     * directly; the copy constructor does not carry it over.
     */
    Long empId;

    /**
     * 用户是否要开放简历
     */
    String isOpen;

    /**
     * 当前用户简历公开范围
     */
    String rsmPubScope;

    /**
     * 当前用户的管理范围(管理行政组织,内外部人员根据这个管理行政组织去取行政组织下的简历)
     */
    List<Long> adminOrgList;

    List<Map<String, Object>> attachmentData;

    /**
     * 行政组织
     */
    Long currDepartment;

    private String tpAppfileId;
    private String tpStdRsmId;

    private String tpSys;

    public List<Map<String, Object>> getAttachmentData() {
        return attachmentData;
    }

    public void setAttachmentData(List<Map<String, Object>> attachmentData) {
        this.attachmentData = attachmentData;
    }

    public String getRsmPubScope() {
        return rsmPubScope;
    }

    public void setRsmPubScope(String rsmPubScope) {
        this.rsmPubScope = rsmPubScope;
    }

    public List<Long> getAdminOrgList() {
        return adminOrgList;
    }

    public void setAdminOrgList(List<Long> adminOrgList) {
        this.adminOrgList = adminOrgList;
    }

    public Long getCurrDepartment() {
        return currDepartment;
    }

    public void setCurrDepartment(Long currDepartment) {
        this.currDepartment = currDepartment;
    }

    public Long getEmpId() {
        return empId;
    }

    public void setEmpId(Long empId) {
        this.empId = empId;
    }

    public String getIsOpen() {
        return isOpen;
    }

    public void setIsOpen(String isOpen) {
        this.isOpen = isOpen;
    }

    public String getTpSys() {
        return tpSys;
    }

    public void setTpSys(String tpSys) {
        this.tpSys = tpSys;
    }

    /**
     * Keyed by entry entity name; setEntry replaces any collection already stored under that name
     * rather than merging rows into it.
     */
    private Map<String, DynamicObjectCollection> dyoCollMap = new HashMap<>(16);

    /**
     * delivery, position and talentId stay null until set.
     */
    public AppResumeBo(final DynamicObject rsm) {
        super();
        this.rsm = rsm;
    }

    public AppResumeBo(final DynamicObject rsm, final DynamicObject delivery) {
        super();
        this.rsm = rsm;
        this.delivery = delivery;
    }

    public AppResumeBo() {

    }

    /**
     * Copies the map reference, not its contents, so entries set through either object are seen by
     * both; empId, isOpen, rsmPubScope, adminOrgList, attachmentData, currDepartment and position
     * are left null.
     */
    public AppResumeBo(AppResumeBo bo) {
        this.rsm = bo.getRsm();
        this.delivery = bo.getDelivery();
        this.dyoCollMap = bo.getDyoCollMap();
        this.talentId = bo.getTalentId();
        this.tpAppfileId = bo.getTpAppfileId();
        this.tpStdRsmId = bo.getTpStdRsmId();
        this.tpSys = bo.getTpSys();
    }

    /**
     * 获取简历
     * 
     * @return
     */
    public DynamicObject getRsm() {
        return rsm;
    }

    /**
     * 保存简历
     * 
     * @param rsm
     */
    public void setRsm(final DynamicObject rsm) {
        this.rsm = rsm;
    }

    /**
     * 获取投递对象
     * 
     * @return
     */
    public DynamicObject getDelivery() {
        return delivery;
    }

    /**
     * 设置投递对象
     * 
     * @param delivery
     */
    public void setDelivery(final DynamicObject delivery) {
        this.delivery = delivery;
    }

    /**
     * 设置子单据entity
     * 
     * @param entityName
     * @param dyoColl
     */
    public void setEntry(String entityName, DynamicObjectCollection dyoColl) {

        // A null collection is stored as is; getEntry later reads it as empty, but getEntryList
        // returns the null.
        this.dyoCollMap.put(entityName, dyoColl);
    }

    public void setEntry(String entityName, List<DynamicObject> dyl) {

        // A null or empty list stores an empty collection, so getEntryList then returns an empty
        // collection instead of null.
        DynamicObjectCollection dyoColl = new DynamicObjectCollection();
        if (dyl != null && !dyl.isEmpty()) {
            dyoColl.addAll(dyl);
        }
        this.setEntry(entityName, dyoColl);
    }

    /**
     * 获取子单据Entry
     * 
     * @param entityName
     * @return
     */
    public DynamicObjectCollection getEntry(String entityName) {

        // An absent, null or empty entry yields a fresh collection that is not put in the map, so
        // rows added to it are lost; rows added to a stored non-empty collection do show up in the
        // map.
        DynamicObjectCollection coll = this.dyoCollMap.get(entityName);
        if (coll == null || coll.isEmpty()) {
            coll = new DynamicObjectCollection();
        }

        return coll;
    }
    
    /**
     * 获取子单据Entry(内部招聘申请单专用)
     * 
     * @param entityName
     * @return
     */
    public DynamicObjectCollection getEntryIR(String entityName) {
        // A name outside the metadata's entry list gets an empty collection even if rows were
        // stored under it with setEntry.
        if(!ResumeMetadataService.getAllEntry("tsirm_srrsm", "3").contains(entityName)) {
            return new DynamicObjectCollection();
        }
        DynamicObjectCollection coll = this.dyoCollMap.get(entityName);
        if (coll == null || coll.isEmpty()) {
            coll = new DynamicObjectCollection();
        }

        return coll;
    }

    public List<DynamicObject> getEntryList(String entityName) {
        // Names outside ResumeConstants.SUBPAGES get an empty collection; allowed names never set
        // return null here, unlike getEntry.
        if (!Arrays.asList(ResumeConstants.SUBPAGES).contains(entityName)) {
            return new DynamicObjectCollection();
        }
        return dyoCollMap.get(entityName);

    }
    
    public List<DynamicObject> getEntryListIR(String entityName) {
        // Same metadata check as getEntryIR, but an allowed name that was never set returns null
        // rather than an empty collection.
        if (!ResumeMetadataService.getAllEntry("tsirm_srrsm", "3").contains(entityName)) {
            return new DynamicObjectCollection();
        }
        return dyoCollMap.get(entityName);

    }

    /**
     * 获取entry集合
     * 
     * @return
     */
    public Map<String, DynamicObjectCollection> getDyoCollMap() {
        return dyoCollMap;
    }

    public String getTpAppfileId() {
        return tpAppfileId;
    }

    public void setTpAppfileId(String tpAppfileId) {
        this.tpAppfileId = tpAppfileId;
    }

    public String getTpStdRsmId() {
        return tpStdRsmId;
    }

    public void setTpStdRsmId(String tpStdRsmId) {
        this.tpStdRsmId = tpStdRsmId;
    }

    /**
     * 获取人才库关联关系
     * 
     * @return
     */
    public Long getTalentId() {
        return talentId;
    }

    /**
     * 保存人才关联关系
     * 
     * @param talentId
     */
    public void setTalentId(Long talentId) {
        this.talentId = talentId;
    }

    public DynamicObject getPosition() {
        return position;
    }

    public void setPosition(DynamicObject position) {
        this.position = position;
    }

    /**
     * Appends every field, including the whole entry map, so the text grows with the number of
     * stored rows.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("AppResumeBo{");
        sb.append("rsm=").append(rsm);
        sb.append(", delivery=").append(delivery);
        sb.append(", position=").append(position);
        sb.append(", talentId=").append(talentId);
        sb.append(", empId=").append(empId);
        sb.append(", isOpen='").append(isOpen).append('\'');
        sb.append(", rsmPubScope='").append(rsmPubScope).append('\'');
        sb.append(", adminOrgList=").append(adminOrgList);
        sb.append(", attachmentData=").append(attachmentData);
        sb.append(", currDepartment=").append(currDepartment);
        sb.append(", tpAppfileId='").append(tpAppfileId).append('\'');
        sb.append(", tpStdRsmId='").append(tpStdRsmId).append('\'');
        sb.append(", tpSys='").append(tpSys).append('\'');
        sb.append(", dyoCollMap=").append(dyoCollMap);
        sb.append('}');
        return sb.toString();
    }
}
