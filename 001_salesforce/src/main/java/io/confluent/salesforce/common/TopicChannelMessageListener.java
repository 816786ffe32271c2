/*
 * Connects a Bayeux channel subscription to the task's record queue: each message is converted on
 * the thread that delivers it, then queued and counted, so progress is logged at growing intervals
 * rather than once per message.
 */
package io.confluent.salesforce.common;

import com.github.jcustenborder.kafka.connect.utils.data.SourceRecordConcurrentLinkedDeque;

import io.confluent.salesforce.util.ConditionalCounter;

import java.util.function.Function;

import org.apache.kafka.connect.source.SourceRecord;
import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSessionChannel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts each message of a streaming channel into a record and queues it for poll().
 */
public class TopicChannelMessageListener implements ClientSessionChannel.MessageListener {
  private static final Logger log = LoggerFactory.getLogger(TopicChannelMessageListener.class);

  private final String channel;
  private final SourceRecordConcurrentLinkedDeque messageQueue;
  private final Function<Message, SourceRecord> converter;
  private final ConditionalCounter counter;

  public TopicChannelMessageListener(
      String channel,
      SourceRecordConcurrentLinkedDeque messageQueue,
      Function<Message, SourceRecord> converter,
      ConditionalCounter counter) {
    this.channel = channel;
    this.messageQueue = messageQueue;
    this.converter = converter;
    this.counter = counter;
  }

  @Override
  public void onMessage(ClientSessionChannel sessionChannel, Message message) {
    log.trace("Message on {}: {}", channel, message);
    // If the converter throws, the exception leaves onMessage before the add and the count, so
    // that message is neither queued nor counted.
    messageQueue.add(converter.apply(message));
    // With a counter from logarithmicUntil(1000), this logs at counts 1, 10, 100, 1000, 2000 and
    // so on.
    if (counter.increment()) {
      log.info("Received {} messages on {}", counter.count(), channel);
    }
  }
}
