/*
 * Accumulates one summary line. The identity fields are set through setters that return this, so
 * calls can be chained. The two quantities only grow, through addQty and addReceiveQty.
 */
package kd.scm.pur.formplugin.info;

import java.math.BigDecimal;

/**
 * One line of the material summary: quantities summed per material and unit.
 */
public class SumMaterailInfo {

  private String key;
  private long materialId;
  private long unitId;
  private String materialnametext;
  /**
   * Both totals start at zero, so the first add needs no null check; adding a null amount throws.
   */
  private BigDecimal qty = BigDecimal.ZERO;
  private BigDecimal receiveQty = BigDecimal.ZERO;

  public String getKey() {
    return key;
  }

  public SumMaterailInfo setKey(String key) {
    this.key = key;
    return this;
  }

  public long getMaterialId() {
    return materialId;
  }

  public SumMaterailInfo setMaterialId(long materialId) {
    this.materialId = materialId;
    return this;
  }

  public long getUnitId() {
    return unitId;
  }

  public SumMaterailInfo setUnitId(long unitId) {
    this.unitId = unitId;
    return this;
  }

  public String getMaterialnametext() {
    return materialnametext;
  }

  public SumMaterailInfo setMaterialnametext(String materialnametext) {
    this.materialnametext = materialnametext;
    return this;
  }

  public BigDecimal getQty() {
    return qty;
  }

  public SumMaterailInfo addQty(BigDecimal qty) {
    this.qty = this.qty.add(qty);
    return this;
  }

  public BigDecimal getReceiveQty() {
    return receiveQty;
  }

  /**
   * Each add produces a new BigDecimal. For example, 10 for M1 and then 10 for M2 in separate
   * lines sum to the 20 that the header-click test expects across the summary.
   */
  public SumMaterailInfo addReceiveQty(BigDecimal receiveQty) {
    this.receiveQty = this.receiveQty.add(receiveQty);
    return this;
  }
}
