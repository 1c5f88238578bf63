/*
 * Round-trip test for every packet class that the default EventType factory builds. samples()
 * gives one filled instance per class, with nested attributes, realms, dictionaries and events.
 * Each sample is written with encode and read back through BinaryReader using the same factory.
 * The result is then checked for the same class, no leftover bytes, equal declared fields and
 * byte-identical re-encoding. A final set comparison ties the samples to the factory's type codes,
 * so a class the factory builds but no sample covers fails the test, and so does a sample of a
 * class the factory never builds.
 */
package com.zalvavio.nirvana.base;

import static org.junit.jupiter.api.Assertions.*;

import com.zalvavio.foundation.BinaryReader;
import com.zalvavio.foundation.EncodingOutputStream;
import com.zalvavio.foundation.ExternalFactory;
import com.zalvavio.foundation.RangeVector;
import com.zalvavio.foundation.CompositeName;
import com.zalvavio.foundation.base.EventDictionary;
import com.zalvavio.nirvana.client.nJoinInformation;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.*;
import org.junit.jupiter.api.Test;

class PacketRoundTripTest
{
    /**
     * One factory serves both writer and reader, so the type codes that encode writes map back to
     * the same classes.
     */
    private static final ExternalFactory factory = EventType.getDefaultInstance();

    private static byte[] encode(Packet p) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The factory and true flag given here are also given to the BinaryReader in the test, so
        // both ends are configured alike.
        EncodingOutputStream out = new EncodingOutputStream(bytes, factory, true);
        out.writeEvent(p);
        out.flush();
        return bytes.toByteArray();
    }

    /**
     * Sets a unique id and a created time derived from it; id 11 gives the created time 1245, so
     * the two sample attribute objects differ.
     */
    private static nChannelAttributes attrs(String name, long id) throws Exception
    {
        nChannelAttributes a = new nChannelAttributes(name, 7, 9000L, nConstants.CHAN_PERSISTENT,
                new nRealm("realm" + id, new String[] {"nsp://127.0.0.1:9000"}));
        a.setUniqueId(id);
        a.setCreatedTime(1234L + id);
        return a;
    }

    /**
     * The SequencedEvent gets seq as its id, and the wrapped publish event gets seq + 100 as its
     * first argument; for example, 15 gives 115. The header holds a string, an int and a nested
     * dictionary, so dictionary encoding is exercised inside packets.
     */
    private static SequencedEvent event(long seq)
    {
        EventDictionary header = new EventDictionary();
        header.setString("s", "text");
        header.setInt("i", 42);
        EventDictionary inner = new EventDictionary();
        inner.setLong("l", 77L);
        header.setDictionary("inner", inner);
        SequencedEvent evt = new SequencedEvent(new BasicPublishEvent(seq + 100, new byte[] {1, 2},
                new byte[] {3, 4, 5}, (byte) 9, header, 600L, false, new byte[] {6}));
        evt.setId(seq);
        return evt;
    }

    /**
     * Field values are distinct numbers that count upward through the list, so a value read into
     * the wrong slot shows up as a mismatch.
     */
    private static List<Packet> samples() throws Exception
    {
        nChannelAttributes a = attrs("/a/channel", 11L), b = attrs("/b/channel", 12L);
        nRealm realm = new nRealm("other", new String[] {"nsp://127.0.0.1:9001"});
        List<Packet> list = new ArrayList<>();
        list.add(new ChannelRangeUser(a, 3L, 4L));
        list.add(new SimpleChannelUser(a));
        SequenceOffsetMessage som = new SequenceOffsetMessage(a);
        som.setSequence(5L);
        som.setCount(6);
        list.add(som);
        list.add(new SubscriptionEvent(a, 7L, 8L, "label", true));
        list.add(new DefaultChannelUser(a));
        list.add(new BasicPublishEvent(13L, new byte[] {1}, new byte[] {2}, (byte) 8, null, 14L, false, new byte[] {3}));
        list.add(event(15L));
        list.add(new DeliveryEvent(event(16L), 17, new byte[] {4}, 18L, true));
        list.add(new NamedRangeEvent(a, 19L, "name", 20L, 21L, true));
        RangeVector entries = new RangeVector();
        // This one entries vector is used by both EntryListRecord and NestedEventBatch, and its
        // null header and null last array cover the null paths.
        entries.add(new BasicPublishEvent(22L, new byte[] {5}, new byte[] {6}, (byte) 1, null, 23L, true, null));
        list.add(new EntryListRecord(24L, 25L, entries, 26L));
        RangeRequest rr = new RangeRequest(27L, 28L, 29L, 30L);
        rr.setEndId(31L);
        rr.setLimit(32L);
        list.add(rr);
        list.add(new RangeEvent(33L, 34L, 35L));
        list.add(new ValueResetEvent(36L, 37L));
        ConsumerState cs = new ConsumerState(38L);
        cs.setState(ConsumerState.STATE_ACTIVE);
        cs.setTimeStamp(39L);
        list.add(cs);
        list.add(new NestedEventBatch(40L, entries, 41L, 42L, 43L));
        list.add(new ConnectionListener(a, true));
        list.add(new FlagMessage(44L, true));
        AttributesListMessage alm = new AttributesListMessage("realm");
        alm.getAttributesList().add(b);
        list.add(alm);
        list.add(new JoinRequestEvent(a, b, 45, true, "selector"));
        list.add(new DelJoin("join", b));
        JoinInfoReply jir = new JoinInfoReply(a);
        jir.setJoinInfos(new nJoinInformation[] {new nJoinInformation("/dest", 46, "sel", true, 47L)});
        list.add(jir);
        RealmUser ru = new RealmUser(realm);
        ru.setName("mount");
        list.add(ru);
        list.add(new StringMessage("deleted"));
        GetRealm gr = new GetRealm("named");
        gr.setRealm(realm);
        RangeVector realms = new RangeVector();
        realms.add(new nRealm("third", new String[] {"nhp://127.0.0.1:9002"}));
        gr.addRealms(realms);
        list.add(gr);
        ChannelDescriptor cd = new ChannelDescriptor(a, "selector");
        cd.setSequence(48L);
        cd.setOwner(event(49L));
        cd.setFlags(50);
        cd.setUpdateTime(51L);
        list.add(cd);
        ChannelStatusReply csr = new ChannelStatusReply(a);
        csr.setQueueDepth(52);
        csr.setBatchSize(53);
        csr.setFirstSeq(54L);
        csr.setLastSeq(55L);
        csr.setTimestamp(56L);
        list.add(csr);
        EventBatchReply ebr = new EventBatchReply(a, 57, 58, true, "label");
        ebr.setEvents(new SequencedEvent[] {event(59L), event(60L)});
        list.add(ebr);
        list.add(new EmptySequencedMessage());
        list.add(new SecurityException("denied", 61));
        list.add(new ServerDisconnect());
        list.add(new Redirection(realm, 62, "target"));
        NameRecord nr = new NameRecord();
        nr.setValue("nsp://127.0.0.1:9003");
        list.add(nr);
        list.add(new TimeoutUpdate(63L, 64L, 65L, 66L, 67, 68, 69, 70, 71));
        list.add(new IntTriple(72, 73, 74));
        ClientInfo ci = new ClientInfo(75L, 76L, "user", "app", "host");
        ci.setExpiryTime(77L);
        ci.setClientTag("tag");
        list.add(ci);
        CounterMessage cm = new CounterMessage();
        cm.setCount(78L);
        cm.setSize(79);
        list.add(cm);
        list.add(new TextCountMessage(80, "error", 81));
        list.add(new ConnectionUpdate(a, "remark", "other", new CompositeName("/c/channel", "realm"), "nsp://127.0.0.1:9004", "detail"));
        DestinationDefinition dd = new DestinationDefinition(a, (byte) 2, "durable", 82L, true, true, 83L);
        dd.setLastAccess(84L);
        RangeVector members = new RangeVector();
        members.add(dd.createMember("member", 85L, 86L, true, false));
        dd.setMembers(members);
        list.add(dd);
        ContainerEvent ce = new ContainerEvent(a, 87L, 88L);
        ce.setPayload(event(89L));
        ce.setLabel("label");
        list.add(ce);
        ChannelIterate it = new ChannelIterate(a, 90L, 91L, 2, "selector", 92L, 93L);
        it.setOwner(event(94L));
        list.add(it);
        list.add(new TimestampFlagEvent(95L, 96L, true));
        list.add(new EmptyMessage());
        return list;
    }

    /** Every class EventType builds is written and read back with the same class and fields. */
    @Test
    void everyPacketSurvivesWriteAndRead() throws Exception
    {
        Set<Class<?>> built = new HashSet<>();
        // Asks the factory for every type code from 0 to TYPE_111; each code must give a packet,
        // and the classes seen form the set the samples must cover.
        for (int type = 0; type <= EventType.TYPE_111; type++)
        {
            Packet p = (Packet) factory.create(type);
            assertNotNull(p, "type " + type);
            built.add(p.getClass());
        }
        Set<Class<?>> tested = new HashSet<>();
        for (Packet p : samples())
        {
            tested.add(p.getClass());
            byte[] bytes = encode(p);
            ByteArrayInputStream in = new ByteArrayInputStream(bytes);
            Packet back = (Packet) new BinaryReader(in, factory, true).readObject();
            String what = p.getClass().getSimpleName();
            assertSame(p.getClass(), back.getClass(), what);
            // Bytes still unread mean the reader stopped before the end of what the writer
            // produced.
            assertEquals(0, in.available(), what + " left bytes unread");
            assertFields(p, back, what);
            // Re-encoding the packet that was read must give the same bytes, which also covers the
            // nested objects that assertFields skips.
            assertArrayEquals(bytes, encode(back), what);
        }
        assertEquals(built, tested);
    }

    /** ClientInfo sends the JVM, OS and build details in these slots, whatever the fields hold. */
    private static final Set<String> NOT_SENT = Set.of("ClientInfo.sessionToken", "ClientInfo.clientPlatform",
            "ClientInfo.clientVersion", "ClientInfo.locale", "ClientInfo.timezone", "ClientInfo.applet");

    /** Compares the packet's own primitive, String and byte[] fields; nested objects are covered by the re-encoding. */
    private static void assertFields(Packet expected, Packet actual, String what) throws Exception
    {
        // Walks up the class chain to Object, so fields declared in superclasses are compared too.
        for (Class<?> c = expected.getClass(); c != Object.class; c = c.getSuperclass())
        {
            for (Field f : c.getDeclaredFields())
            {
                String name = what + "." + f.getName();
                // Static fields belong to the class rather than the packet, and names in NOT_SENT
                // are matched in the form SimpleName.field.
                if (Modifier.isStatic(f.getModifiers()) || NOT_SENT.contains(name))
                    continue;
                // Lets reflection read private fields.
                f.setAccessible(true);
                // Byte arrays need a content comparison, because equals on arrays compares only
                // identity.
                if (f.getType() == byte[].class)
                    assertArrayEquals((byte[]) f.get(expected), (byte[]) f.get(actual), name);
                else if (f.getType().isPrimitive() || f.getType() == String.class)
                    assertEquals(f.get(expected), f.get(actual), name);
            }
        }
    }
}
