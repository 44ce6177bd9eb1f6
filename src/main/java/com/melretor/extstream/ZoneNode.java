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
    // A node occupies exactly one block.
    return 1;
  }

  @Override
  public void init() {
    extents = new ExtentParser();
  }

  /**
   * init() must run first, or extents is null here.
   */
  @Override
  public boolean writeBlock(byte[] bytes) {
    ByteBuffer buf = ByteBuffer.wrap(bytes);
    buf.order(ByteOrder.LITTLE_ENDIAN);
    // parse node header block and first layer of extents
    isBroken = !extents.setHeader(buf.getShort(0), buf.getShort(2), buf.getShort(4), buf.getShort(6),
        buf.getInt(8));
    isLeaf = !extents.isIndex();
    if (!isBroken) {
      for (int i = 0; i < extents.getNum(); i++) {
        // The entries follow the 12-byte header and are 12 bytes each, so entry i starts at 12 +
        // 12*i; entry 2 starts at byte 36.
        int inn = 12 + (i * 12);
        // Index entries are read as int, int, short, and leaf entries as int, short, short, int.
        if (!isLeaf)
          extents.add(buf.getInt(inn), buf.getInt(inn + 4), buf.getShort(inn + 8));
        else
          extents.add(buf.getInt(inn), buf.getShort(inn + 4), buf.getShort(inn + 6), buf.getInt(inn + 8));
      }
    }
    // This always returns true, even when the header is rejected and no entries are read.
    return true;
  }

  @Override
  public void close() throws IOException {
    destination.removeNode();
    if (isLeaf) {
      List<ExtentParser.Leaf> leaves = extents.getLeaves();
      int leafnum = leaves.size();
      destination.addLeaves(leafnum);
      for (int j = 0; j < leafnum; j++) {
        ExtentParser.Leaf leaf = leaves.get(j);
        ZoneLeaf zone = new ZoneLeaf(leaf.getFirstBlock(), leaf.len, leaf.block, destination);
        manager.addZone(zone);
      }
    } else {
      List<ExtentParser.Node> nodes = extents.getNodes();
      int nodenum = nodes.size();
      destination.addNodes(nodenum);
      for (int j = 0; j < nodenum; j++) {
        ExtentParser.Node node = nodes.get(j);
        ZoneNode zone = new ZoneNode(node.getFirstBlock(), node.block, destination, manager, props);
        manager.addZone(zone);
      }
    }
  }

  @Override
  public String info() {
    return null;
  }

}
