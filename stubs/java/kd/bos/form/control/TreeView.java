// Stand-in for the host platform's TreeView: a tree of nodes that tells listeners of clicks.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {

  private final List<TreeNode> nodes = new ArrayList<>();
  private final List<TreeNodeClickListener> listeners = new ArrayList<>();
  private String focusNodeId;

  public TreeView(String key) {
    super(key);
  }

  public void deleteAllNodes() {
    nodes.clear();
    focusNodeId = null;
  }

  public void addNode(TreeNode node) {
    nodes.add(node);
  }

  public void addNodes(List<TreeNode> nodes) {
    this.nodes.addAll(nodes);
  }

  public void focusNode(TreeNode node) {
    focusNodeId = node.getId();
  }

  /** The stand-in shows every node expanded. */
  public void expand(String nodeId) {
  }

  public void addTreeNodeClickListener(TreeNodeClickListener listener) {
    listeners.add(listener);
  }

  public List<TreeNode> getNodes() {
    return nodes;
  }

  public String getFocusNodeId() {
    return focusNodeId;
  }

  /** Tells the listeners of a click on a node (stand-in machinery). */
  public void fireNodeClick(String nodeId) {
    for (TreeNodeClickListener listener : listeners) {
      listener.treeNodeClick(new TreeNodeEvent(this, nodeId));
    }
  }
}
