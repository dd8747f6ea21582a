// Stand-in for the API gateway runtime (Mule 4): queues with a size limit over a stored queue. A circular queue drops its oldest
// element for a new one when full; a partitioned one also refuses an element whose partition is
// full. Their sizes are counted here, as the stored queue may not count.
package com.garletia.mule.runtime.gw.queue;

import java.util.AbstractQueue;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class SizeLimitedQueueFactory {

  public <E> Queue<E> createCircularQueue(Queue<E> queue, int maxSize) {
    return new CircularQueue<>(queue, maxSize, e -> "", Integer.MAX_VALUE);
  }

  public <E> Queue<E> createCircularPartitionedQueue(Queue<E> queue, int maxSize, int maxPartitionSize,
                                                     Function<E, String> partitioner) {
    return new CircularQueue<>(queue, maxSize, partitioner, maxPartitionSize);
  }

  private static class CircularQueue<E> extends AbstractQueue<E> {
    private final Queue<E> queue;
    private final int maxSize;
    private final Function<E, String> partitioner;
    private final int maxPartitionSize;
    private final Map<String, Integer> partitionSizes = new ConcurrentHashMap<>();
    private int size;

    CircularQueue(Queue<E> queue, int maxSize, Function<E, String> partitioner, int maxPartitionSize) {
      this.queue = queue;
      this.maxSize = maxSize;
      this.partitioner = partitioner;
      this.maxPartitionSize = maxPartitionSize;
    }

    @Override
    public synchronized boolean offer(E element) {
      String partition = partitioner.apply(element);
      if (partitionSizes.getOrDefault(partition, 0) >= maxPartitionSize) {
        return false;
      }
      if (size >= maxSize) {
        poll();
      }
      queue.offer(element);
      partitionSizes.merge(partition, 1, Integer::sum);
      size++;
      return true;
    }

    @Override
    public synchronized E poll() {
      E element = queue.poll();
      if (element != null) {
        partitionSizes.merge(partitioner.apply(element), -1, Integer::sum);
        size--;
      }
      return element;
    }

    @Override
    public E peek() {
      return queue.peek();
    }

    @Override
    public synchronized int size() {
      return size;
    }

    @Override
    public Iterator<E> iterator() {
      throw new UnsupportedOperationException("a stored queue is read by polling");
    }
  }
}
