/*
 * Turns one block holding an extent tree node into further zones for the block manager. init must
 * run before writeBlock, which parses the block and records whether it is an index or a leaf.
 * close then queues a ZoneLeaf for each leaf entry or a new ZoneNode for each index entry, so the
 * tree is expanded one queued node at a time, all sharing one FileCache.
 */
package com.melretor.extstream;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public class ZoneNode implements Zone {
  private long start;
  private int position;
  FileCache destination;
  private ExtentParser extents;
  private boolean isBroken;
  private BlockManager manager;
  private boolean isLeaf;
  private PropsContainer props;

  public ZoneNode(long start, int blockposition, FileCache destination,
      BlockManager manager, PropsContainer props) {
    this.destination = destination;
    this.start = start;
    this.position = blockposition;
    this.manager = manager;
    this.props = props;
  }

  @Override
  public long getStart() {
    return start;
  }

  @Override
  public int getLength() {
    // Each node spans exactly one block.
    return 1;
  }

  @Override
  public void init() {
    extents = new ExtentParser();
  }

  @Override
  public boolean writeBlock(byte[] bytes) {
    ByteBuffer buf = ByteBuffer.wrap(bytes);
    buf.order(ByteOrder.LITTLE_ENDIAN);
    isBroken = !extents.parse(buf);
    // Index entries point to child nodes rather than data runs.
    isLeaf = !extents.isIndex();
    return true;
  }

  @Override
  public void close() throws IOException {
    // This node is deregistered from the destination before its entries are counted in.
    destination.removeNode();
    if (isLeaf) {
      List<ExtentParser.Leaf> leaves = extents.getLeaves();
      int leafnum = leaves.size();
      destination.addLeaves(leafnum);
      for (int j = 0; j < leafnum; j++) {
        ExtentParser.Leaf leaf = leaves.get(j);
        manager.addZone(new ZoneLeaf(leaf.getFirstBlock(), leaf.len, leaf.block, destination));
      }
    } else {
      List<ExtentParser.Node> nodes = extents.getNodes();
      int nodenum = nodes.size();
      destination.addNodes(nodenum);
      for (int j = 0; j < nodenum; j++) {
        ExtentParser.Node node = nodes.get(j);
        // Children reuse this node's manager and props, so deeper levels are queued the same way.
        manager.addZone(new ZoneNode(node.getFirstBlock(), node.block, destination, manager, props));
      }
    }
  }

  @Override
  public String info() {
    return null;
  }

}
