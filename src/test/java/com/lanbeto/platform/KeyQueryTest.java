package com.lanbeto.platform;

import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.KeyField;
import com.lanbeto.platform.annotation.KeyList;
import com.lanbeto.platform.annotation.Managed;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class KeyQueryTest
{
    @Managed
    @Key(name = "byNumber", fields = { "bank", "number" })
    public static class KqAccount
    {
        final String bank;
        final int number;

        KqAccount(@KeyField(fieldName = "bank") String bank,
                  @KeyField(fieldName = "number") int number)
        {
            this.bank = bank;
            this.number = number;
        }
    }

    @Managed
    public static class KqSavings extends KqAccount
    {
        KqSavings(String bank, int number)
        {
            super(bank, number);
        }
    }

    @Managed
    @Key(name = "byId", fields = { "id" }, ordered = true)
    public static class KqCounter
    {
        final int id;
        int count;

        KqCounter(int id)
        {
            this.id = id;
        }
    }

    @Managed
    @KeyList(keys = { @Key(name = "byCode", fields = { "code" }, mutable = true),
                      @Key(name = "byOwner", fields = { "owner" }, unique = false) })
    public static class KqTag
    {
        String code;
        final String owner;

        KqTag(String code, String owner)
        {
            this.code = code;
            this.owner = owner;
        }
    }

    @Managed
    @Key(name = "byLevel", fields = { "level", "label" }, unique = false, ordered = true)
    public static class KqReading
    {
        final int level;
        final String label;

        KqReading(int level, String label)
        {
            this.level = level;
            this.label = label;
        }
    }

    public enum KqColour { RED, GREEN }

    @Managed
    @Key(name = "all", fields = { "c", "l", "d", "b", "colour", "when", "parent", "s" })
    public static class KqMixed
    {
        final char c;
        final long l;
        final double d;
        final boolean b;
        final KqColour colour;
        final Date when;
        final KqTag parent;
        final short s;

        KqMixed(KqTag parent)
        {
            c = 'x';
            l = 1L << 40;
            d = 2.5;
            b = true;
            colour = KqColour.GREEN;
            when = new Date(1000);
            this.parent = parent;
            s = -3;
        }
    }

    @Managed
    @Key(name = "byName", fields = { "name" })
    public static class KqNode
    {
        final String name;

        KqNode(String name)
        {
            this.name = name;
        }
    }

    private static void tx(Runnable body)
    {
        new Transaction("KeyQueryTest")
        {
            protected void run()
            {
                body.run();
            }
        }.execute();
    }

    private static <T> KeyQuery<T> query(Class<T> klass, String key, Object... namesAndValues)
    {
        KeyQuery<T> q = new KeyManager<T>().createKeyQuery(klass, key);
        KeyFieldValueList values = new KeyFieldValueList();
        for (int i = 0; i < namesAndValues.length; i += 2)
        {
            values.add((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        if (namesAndValues.length > 0)
        {
            q.defineQuery(values);
        }
        return q;
    }

    /** Range entries: name, operator, value, ... */
    private static void range(KeyQuery<?> q, Object... entries)
    {
        KeyFieldValueRangeList values = new KeyFieldValueRangeList();
        for (int i = 0; i < entries.length; i += 3)
        {
            values.add((String) entries[i], entries[i + 2], (KeyComparisonOperator) entries[i + 1]);
        }
        q.defineQuery(values);
    }

    private static String labels(Iterable<KqReading> readings)
    {
        StringBuilder s = new StringBuilder();
        for (KqReading r : readings)
        {
            s.append(r.label);
        }
        return s.toString();
    }

    private static final KeyComparisonOperator GE = KeyComparisonOperator.GTE;
    private static final KeyComparisonOperator GT = KeyComparisonOperator.GT;
    private static final KeyComparisonOperator LE = KeyComparisonOperator.LTE;
    private static final KeyComparisonOperator LT = KeyComparisonOperator.LT;
    private static final KeyComparisonOperator EQ = KeyComparisonOperator.EQ;
    private static final LockMode READ = LockMode.READLOCK;

    @BeforeClass
    public static void readings()
    {
        tx(() -> {
            new KqReading(3, "d");
            new KqReading(1, "a");
            new KqReading(5, "e");
            new KqReading(3, "c");
            new KqReading(2, "b");
        });
    }

    @Test
    public void uniqueKeyFindsTheObjectAndRefusesADuplicate()
    {
        tx(() -> {
            KqAccount a = new KqAccount("north", 1);
            KqAccount found = query(KqAccount.class, "byNumber", "number", 1, "bank", "north")
                .getSingleResult(READ);
            assertTrue(ManagedObject.equals(a, found));
            assertEquals(1, found.number);
            assertNull(query(KqAccount.class, "byNumber", "bank", "north", "number", 2)
                .getSingleResult(READ));
            assertThrows(ObjectNotUniqueError.class, () -> new KqAccount("north", 1));
            assertEquals(1, query(KqAccount.class, "byNumber", "bank", "north", "number", 1)
                .cardinality());
        });
    }

    @Test
    public void nonUniqueKeyReturnsEveryMatch()
    {
        tx(() -> {
            new KqTag("o1", "olga");
            new KqTag("o2", "olga");
            new KqTag("o3", "otto");
            KeyQuery<KqTag> q = query(KqTag.class, "byOwner", "owner", "olga");
            List<String> codes = new ArrayList<>();
            for (KqTag t : q.getResults(READ))
            {
                codes.add(t.code);
            }
            assertEquals(List.of("o1", "o2"), codes);
            assertEquals(2, q.cardinality());
        });
    }

    @Test
    public void orderedKeyReturnsKeyOrderRangesAndExtremes()
    {
        tx(() -> {
            KeyQuery<KqReading> q = query(KqReading.class, "byLevel");
            assertEquals("a", q.getMinimumResult(READ).label);
            assertEquals("e", q.getMaximumResult(READ).label);
            range(q, "level", GE, 0);
            assertEquals("abcde", labels(q.getResults(KeyOrderedBy.ASCENDING, READ)));
            assertEquals("edcba", labels(q.getResults(KeyOrderedBy.DESCENDING, READ)));
            range(q, "level", GT, 2);
            assertEquals("cde", labels(q.getResults(READ)));
            assertEquals(3, q.cardinality());
            range(q, "level", LT, 3);
            assertEquals("ab", labels(q.getResults(READ)));
            range(q, "level", LE, 3);
            assertEquals("abcd", labels(q.getResults(READ)));
            assertEquals("d", q.getMaximumResult(READ).label);
            range(q, "level", GE, 2, "level", LT, 5);
            assertEquals("bcd", labels(q.getResults(READ)));
            range(q, "level", GE, 2, "level", LE, 3);
            assertEquals("b", q.getMinimumResult(READ).label);
            assertEquals("d", q.getMaximumResult(READ).label);
            range(q, "level", GE, 1, "label", GT, "b");
            assertEquals("cde", labels(q.getResults(READ)));
            range(q, "level", EQ, 3, "label", GE, "d");
            assertEquals("d", q.getMinimumResult(READ).label);
        });
    }

    @Test
    public void getOrCreateFindsOrCreatesThroughConstructorOrEngine()
    {
        tx(() -> {
            KeyQuery<KqAccount> accounts = query(KqAccount.class, "byNumber",
                                                 "bank", "east", "number", 7);
            KqAccount made = accounts.getOrCreateSingleResult(LockMode.WRITELOCK, null);
            assertEquals("east", made.bank);
            assertTrue(ManagedObject.equals(made, accounts.getOrCreateSingleResult(READ, null)));

            KeyFieldValueList extra = new KeyFieldValueList();
            extra.add("count", 5);
            KqCounter created = query(KqCounter.class, "byId", "id", 40)
                .getOrCreateSingleResult(LockMode.WRITELOCK, extra);
            assertEquals(40, created.id);
            assertEquals(5, created.count);
            assertTrue(ManagedObject.equals(created,
                query(KqCounter.class, "byId", "id", 40).getSingleResult(READ)));
        });
    }

    @Test
    public void keyListMutableKeyAndKeyData()
    {
        tx(() -> {
            KqTag tag = new KqTag("m1", "mia");
            tag.code = "m9";
            KeyManager.updateIndexes(tag);
            assertTrue(ManagedObject.equals(tag,
                query(KqTag.class, "byCode", "code", "m9").getSingleResult(READ)));
            assertNull(query(KqTag.class, "byCode", "code", "m1").getSingleResult(READ));
            KeyInfo expected = new KeyInfo();
            expected.addKeyData("m9");
            assertArrayEquals(expected.array(), KeyManager.getKeyData(tag, "byCode"));
        });
    }

    @Test
    public void errorsFromTheQueryChecks()
    {
        tx(() -> {
            KeyManager<KqAccount> m = new KeyManager<KqAccount>();
            assertThrows(KeyUnknownKeyNameError.class, () -> m.createKeyQuery(KqAccount.class, "nope"));
            assertThrows(KeyIncompleteError.class, () -> query(KqAccount.class, "byNumber", "bank", "x"));
            assertThrows(KeyIllegalFieldError.class,
                         () -> query(KqAccount.class, "byNumber", "bank", "x", "number", "1"));
            KeyQuery<KqTag> owners = query(KqTag.class, "byOwner", "owner", "x");
            assertThrows(KeyIllegalKeyTypeError.class, () -> owners.getSingleResult(READ));
            assertEquals("for obj with query scope LOCAL in " + KqTag.class.getName()
                         + " using byOwner where (owner == x) { }", owners.toString());
            KeyQuery<KqReading> q = query(KqReading.class, "byLevel");
            range(q, "level", GE, 1, "label", EQ, "c");
            assertTrue(q.toString(), q.toString().endsWith(
                "where (level >= 1 && label == c) { } [ Warning: field 'label' filtered ]"));
            assertEquals("c", labels(q.getResults(READ)));
        });
    }

    /** The slip: a range definition left getSingleResult refusing a later == query. */
    @Test
    public void equalityQueryAfterARangeQueryOnAnOrderedUniqueKey()
    {
        tx(() -> {
            KqCounter c = new KqCounter(50);
            KeyQuery<KqCounter> q = query(KqCounter.class, "byId");
            range(q, "id", GE, 50);
            assertThrows(KeyMalformedQueryError.class, () -> q.getSingleResult(READ));
            KeyFieldValueList id = new KeyFieldValueList();
            id.add("id", 50);
            q.defineQuery(id);
            assertTrue(ManagedObject.equals(c, q.getSingleResult(READ)));
            assertTrue(ManagedObject.equals(c, q.getOrCreateSingleResult(READ, null)));
        });
    }

    /** A fully given key reaches the minimum lookup with every field, not just the first. */
    @Test
    public void minimumOfAFullyGivenOrderedKey()
    {
        tx(() -> assertEquals("d", query(KqReading.class, "byLevel", "level", 3, "label", "d")
                                   .getMinimumResult(READ).label));
    }

    @Test
    public void keyOverEveryFieldKindAndInheritedKeys()
    {
        tx(() -> {
            KqTag parent = new KqTag("p1", "pat");
            KqMixed mixed = new KqMixed(parent);
            assertTrue(ManagedObject.equals(mixed, query(KqMixed.class, "all", "c", 'x',
                "l", 1L << 40, "d", 2.5, "b", true, "colour", KqColour.GREEN, "when",
                new Date(1000), "parent", parent, "s", (short) -3).getSingleResult(READ)));
            assertNull(query(KqMixed.class, "all", "c", 'x', "l", 1L << 40, "d", 2.5, "b", true,
                "colour", KqColour.RED, "when", new Date(1000), "parent", parent,
                "s", (short) -3).getSingleResult(READ));

            new KqAccount("west", 3);
            KqSavings savings = new KqSavings("west", 4);
            assertNull(query(KqSavings.class, "byNumber", "bank", "west", "number", 3)
                .getSingleResult(READ));
            assertTrue(ManagedObject.equals(savings, query(KqSavings.class, "byNumber",
                "bank", "west", "number", 4).getSingleResult(READ)));
            assertThrows(ObjectNotUniqueError.class, () -> new KqSavings("west", 3));
        });
    }

    /** A mutable key changed to another object's value. */
    @Test
    public void updateIndexesRefusesADuplicate()
    {
        tx(() -> new KqTag("u1", "uma"));
        assertThrows(ObjectNotUniqueError.class, () -> tx(() -> {
            KqTag tag = new KqTag("u2", "uma");
            tag.code = "u1";
            KeyManager.updateIndexes(tag);
        }));
    }

    @Test
    public void clusterScopeWithoutDistributedQueryIsLocal()
    {
        tx(() -> {
            new KqNode("local1");
            int local = ManagedObject.cardinality(KqNode.class);
            int count = 0;
            for (KqNode n : ManagedObject.extent(KqNode.class, QueryScope.QUERY_CLUSTER, READ))
            {
                count++;
            }
            assertEquals(local, count);
            assertEquals(local, ManagedObject.cardinality(KqNode.class, QueryScope.QUERY_CLUSTER));
            KeyQuery<KqNode> q = query(KqNode.class, "byName", "name", "local1");
            q.setQueryScope(QueryScope.QUERY_CLUSTER);
            assertEquals("local1", q.getSingleResult(READ).name);
            assertEquals(1, q.cardinality());
        });
    }

    @Test
    public void distributedQueryIsAskedBeforeTheLocalLookup()
    {
        List<String> calls = new ArrayList<>();
        ManagedObject.setDistributedQuery(new DistributedQuery()
        {
            void load(String call, QueryScope scope, String name)
            {
                assertTrue(scope == QueryScope.QUERY_CLUSTER);
                calls.add(call);
                new KqNode(name);
            }
            public void findObject(QueryScope s, int d, int t, int o, int l, byte[] k, int c)
            {
                load("findObject", s, "remote1");
            }
            public void loadObjects(QueryScope s, int d, int t, int o, int l, byte[] k, int c)
            {
                load("loadObjects", s, "remote2");
            }
            public void loadObjectExtent(QueryScope s, int d, int t, int c)
            {
                load("loadObjectExtent", s, "remote3");
            }
            public void findMinimum(QueryScope s, int a, int b, int c, int d, int e, int f,
                                    byte[] k, int g)
            {
            }
            public void findMaximum(QueryScope s, int a, int b, int c, int d, int e, int f,
                                    byte[] k, int g)
            {
            }
            public void loadRange1(QueryScope s, int a, int b, int c, int d, int e, int f, int g,
                                   int h, byte[] k, KeyInfo[] i)
            {
            }
            public void loadRange2(QueryScope s, int a, int b, int c, int d, int e, int f, int g,
                                   int h, byte[] k, int i, int j, byte[] m, KeyInfo[] n, int o)
            {
            }
            public void validateNodesActive(QueryScope s)
            {
            }
        });
        try
        {
            tx(() -> {
                KeyQuery<KqNode> q = query(KqNode.class, "byName", "name", "remote1");
                q.setQueryScope(QueryScope.QUERY_CLUSTER);
                assertEquals("remote1", q.getSingleResult(READ).name);
                q = query(KqNode.class, "byName", "name", "remote2");
                q.setQueryScope(QueryScope.QUERY_CLUSTER);
                assertEquals("remote2", q.getResults(READ).iterator().next().name);
                boolean seen = false;
                for (KqNode n : ManagedObject.extent(KqNode.class, QueryScope.QUERY_CLUSTER, READ))
                {
                    seen |= n.name.equals("remote3");
                }
                assertTrue(seen);
            });
            assertEquals(List.of("findObject", "loadObjects", "loadObjectExtent"), calls);
        }
        finally
        {
            ManagedObject.setDistributedQuery(null);
        }
    }

    @Test
    public void badScopesAreRefused()
    {
        tx(() -> {
            QueryScope none = new QueryScope(new String[0]);
            assertThrows(IllegalArgumentException.class,
                         () -> ManagedObject.extent(KqNode.class, none, READ));
            KeyQuery<KqNode> q = query(KqNode.class, "byName", "name", "x");
            assertThrows(IllegalArgumentException.class, () -> q.setQueryScope(none));
            QueryScope audited = new QueryScope(new String[] { "d::n1" });
            audited.setAuditMode(QueryScope.AuditMode.AUDIT_DISTRIBUTION);
            assertThrows(ResourceUnavailableException.class,
                         () -> ManagedObject.cardinality(KqNode.class, audited));
            assertThrows(ResourceUnavailableException.class, () -> q.setQueryScope(audited));
        });
    }
}
