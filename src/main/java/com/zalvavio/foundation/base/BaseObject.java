package com.zalvavio.foundation.base;

/**
* Common base class for foundation objects.
*/
public class BaseObject
{
}
