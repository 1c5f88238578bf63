/*
 * Part of the stand-in for the realm server (see StubRealmServer): transactional publish. Events
 * sent under a transaction id are held here, apart from the channel, until the commit stores them
 * like publishes with consecutive EIDs; an abort drops them. The table is server-wide, by txid, so
 * a second session can ask for the state of a transaction that another one opened.
 */
package stubs.realm;

import com.zalvavio.nirvana.base.BasicPublishEvent;
import com.zalvavio.nirvana.base.ConsumerState;
import com.zalvavio.nirvana.base.EntryListRecord;
import com.zalvavio.nirvana.base.NestedEventBatch;
import com.zalvavio.nirvana.base.RangeEvent;
import com.zalvavio.nirvana.base.RangeRequest;
import com.zalvavio.nirvana.base.TextCountMessage;
import com.zalvavio.nirvana.base.nExceptionFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

class TransactionRequests
{
    final StubRealmServer srv;
    final Map<Long, Tx> txs = new HashMap<>();
    /** Runs the commits that were given a time; made on first use */
    Timer timer;

    TransactionRequests(StubRealmServer srv)
    {
        this.srv = srv;
    }

    /** One transaction; state as ConsumerState reports it */
    static class Tx
    {
        final long channelId;
        final List<BasicPublishEvent> events = new ArrayList<>();
        int state = ConsumerState.STATE_INITIAL;

        Tx(long channelId)
        {
            this.channelId = channelId;
        }
    }

    Tx open(long txid, long channelId)
    {
        Tx t = txs.get(txid);
        if (t == null)
        {
            t = new Tx(channelId);
            txs.put(txid, t);
        }
        return t;
    }

    /**
     * Events of a transaction, sent before its commit: startSeq is the channel, endSeq the txid.
     * One-way, so an unknown channel is told to the async listeners.
     */
    void append(StubRealmServer.Session s, EntryListRecord rec)
    {
        if (!srv.byId.containsKey(rec.getStartSeq()))
        {
            s.send(new TextCountMessage(nExceptionFactory.CHANNEL_NOT_FOUND, "Channel not found: " + rec.getStartSeq(), 0));
            return;
        }
        Tx t = open(rec.getEndSeq(), rec.getStartSeq());
        if (t.state == ConsumerState.STATE_INITIAL)
        {
            for (Object e : rec.getEntries())
            {
                t.events.add((BasicPublishEvent) e);
            }
        }
    }

    /** Events and commit in one request; answered, like a commit, with a RangeRequest */
    void commitBatch(StubRealmServer.Session s, NestedEventBatch batch)
    {
        Tx t = open(batch.getBaseSeq(), batch.getFirstSeq());
        if (t.state == ConsumerState.STATE_INITIAL)
        {
            for (Object e : batch.getEntries())
            {
                t.events.add((BasicPublishEvent) e);
            }
        }
        RangeRequest reply = new RangeRequest(batch.getFirstSeq(), batch.getBaseSeq(), batch.getTimeStamp(), batch.getDeadline());
        reply.setId(batch.getMessageId());
        commit(s, reply);
    }

    /**
     * Commits the transaction startId of channel fromSeq, at once or at the deadline (ms since the
     * epoch) when that is still to come. The reply, sent then, carries the first EID as endId and
     * the last as limit.
     */
    void commit(StubRealmServer.Session s, RangeRequest req)
    {
        long delay = req.getDeadline() - System.currentTimeMillis();
        if (req.getDeadline() <= 0 || delay <= 0)
        {
            finish(s, req);
            return;
        }
        if (timer == null)
        {
            timer = new Timer("StubRealmCommits", true);
        }
        timer.schedule(new TimerTask()
        {
            public void run()
            {
                synchronized (srv)
                {
                    finish(s, req);
                }
            }
        }, delay);
    }

    void finish(StubRealmServer.Session s, RangeRequest req)
    {
        Tx t = txs.get(req.getStartId());
        if (t == null || t.state != ConsumerState.STATE_INITIAL)
        {
            srv.error(s, req, nExceptionFactory.NO_SUCH_TXID, "No open transaction " + req.getStartId());
            return;
        }
        StubRealmServer.Channel c = srv.byId.get(t.channelId);
        if (c == null)
        {
            srv.error(s, req, nExceptionFactory.CHANNEL_NOT_FOUND, "Channel not found: " + t.channelId);
            return;
        }
        req.setEndId(c.nextEid);
        for (BasicPublishEvent e : t.events)
        {
            srv.publish(s, e);
        }
        req.setLimit(c.nextEid - 1);
        t.events.clear();
        t.state = ConsumerState.STATE_ACTIVE;
        s.send(req);
    }

    /** Abort: value is the channel, start the txid */
    void abort(StubRealmServer.Session s, RangeEvent req)
    {
        Tx t = txs.get(req.getStart());
        if (t == null || t.state != ConsumerState.STATE_INITIAL)
        {
            srv.error(s, req, nExceptionFactory.NO_SUCH_TXID, "No open transaction " + req.getStart());
            return;
        }
        t.events.clear();
        t.state = ConsumerState.STATE_CLOSED;
        s.send(req);
    }

    /** State of the transaction ownerId; an unknown one is answered with ownerId 0 */
    void status(StubRealmServer.Session s, ConsumerState req)
    {
        Tx t = txs.get(req.getId());
        if (t == null)
        {
            req.setId(0L);
        }
        else
        {
            req.setState(t.state);
        }
        s.send(req);
    }

    void stop()
    {
        if (timer != null)
        {
            timer.cancel();
        }
    }
}
