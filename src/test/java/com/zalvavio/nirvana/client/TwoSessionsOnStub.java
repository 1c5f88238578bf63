/*
 * Base class for tests needing two independent sessions, one and two, on a stub realm started per
 * test; subclasses inherit setup and teardown. named() builds attributes from the no-argument
 * constructor with only the name set.
 */
package com.zalvavio.nirvana.client;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import stubs.realm.StubRealmServer;

/**
 * Two sessions on a stub realm server started for each test.
 */
abstract class TwoSessionsOnStub
{
    StubRealmServer stub;
    nSession one;
    nSession two;

    @BeforeEach
    void start() throws Exception
    {
        stub = new StubRealmServer(0, "testrealm").start();
        one = nSessionFactory.create(new nSessionAttributes(stub.getUrl()));
        one.init();
        two = nSessionFactory.create(new nSessionAttributes(stub.getUrl()));
        two.init();
    }

    @AfterEach
    void stop()
    {
        nSessionFactory.shutdown();
        stub.stop();
    }

    static nChannelAttributes named(String name) throws Exception
    {
        nChannelAttributes ca = new nChannelAttributes();
        ca.setName(name);
        return ca;
    }
}
