/*
 * Holds what the batch-receipt extensions pass to each other. The caller sets the cache
 * parameters, the custom filter and the entity key. The selector writes selectFields, the filter
 * extension reads them with cacheParams and writes filters, and the data extension reads both and
 * writes dynamicObjects. The transfer-property extensions write transferPropertyMap.
 */
package kd.scm.pur.formplugin.batchreceive;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Context of the batch-receipt extensions: the plug-in's parameters, what the extensions hand
 * on to each other, and their results.
 */
public class PurBatchReceiveContext {

  /**
   * An entry becomes an equality filter only when its key is a header field and its value is not
   * empty.
   */
  private Map<String, String> cacheParams;
  private String isFirst;
  /**
   * Kept as Object; only a QFilter value is added to the query filters, and other types are
   * ignored.
   */
  private Object customfilter;
  private String enttityKey;
  /**
   * A comma-separated list in which names with a dot are entry fields and the others are header
   * fields.
   */
  private String selectFields;
  private List<QFilter> filters;
  private DynamicObject[] dynamicObjects;
  /**
   * Maps a detail key without suffix to a target field; the stock-bill variant adds lot to
   * lotnumber on top of the external-ERP entries.
   */
  private Map<String, String> transferPropertyMap;

  public Map<String, String> getCacheParams() {
    return cacheParams;
  }

  public void setCacheParams(Map<String, String> cacheParams) {
    this.cacheParams = cacheParams;
  }

  public void setIsFirst(String isFirst) {
    this.isFirst = isFirst;
  }

  public Object getCustomfilter() {
    return customfilter;
  }

  public void setCustomfilter(Object customfilter) {
    this.customfilter = customfilter;
  }

  public String getEnttityKey() {
    return enttityKey;
  }

  public void setEnttityKey(String enttityKey) {
    this.enttityKey = enttityKey;
  }

  public String getSelectFields() {
    return selectFields;
  }

  public void setSelectFields(String selectFields) {
    this.selectFields = selectFields;
  }

  public List<QFilter> getFilters() {
    return filters;
  }

  public void setFilters(List<QFilter> filters) {
    this.filters = filters;
  }

  public DynamicObject[] getDynamicObjects() {
    return dynamicObjects;
  }

  public void setDynamicObjects(DynamicObject[] dynamicObjects) {
    this.dynamicObjects = dynamicObjects;
  }

  public Map<String, String> getTransferPropertyMap() {
    return transferPropertyMap;
  }

  public void setTransferPropertyMap(Map<String, String> transferPropertyMap) {
    this.transferPropertyMap = transferPropertyMap;
  }
}
