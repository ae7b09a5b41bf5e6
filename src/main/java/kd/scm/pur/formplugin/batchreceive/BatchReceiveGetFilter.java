package kd.scm.pur.formplugin.batchreceive;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

/**
 * Standard filter: each page-cache parameter that names a header field, and the custom filter.
 */
public class BatchReceiveGetFilter implements IBatchReceiveGetFilter {

  @Override
  public void getFilter(PurBatchReceiveContext context) {
    // Header fields are the selected fields outside the entries (no ".").
    Set<String> headFields = new HashSet<>();
    // Each name is trimmed, so spaces after the commas don't stop a match.
    for (String field : context.getSelectFields().split(",")) {
      if (!field.contains(".")) {
        headFields.add(field.trim());
      }
    }
    List<QFilter> filters = new ArrayList<>();
    for (Map.Entry<String, String> param : context.getCacheParams().entrySet()) {
      // Only equality filters are built. Parameters that are empty or don't name a header field
      // add nothing.
      if (headFields.contains(param.getKey()) && StringUtils.isNotEmpty(param.getValue())) {
        filters.add(new QFilter(param.getKey(), "=", param.getValue()));
      }
    }
    // instanceof is false for null, so a missing custom filter adds nothing.
    if (context.getCustomfilter() instanceof QFilter) {
      filters.add((QFilter) context.getCustomfilter());
    }
    context.setFilters(filters);
  }
}
