package com.zalvavio.nirvana.client;

/**
 * The nQueueReaderContext object repreents the attributes of 
 * a queue reader.
 */
public final class nQueueReaderContext
{
    /**
     * All fields may stay null. The no-argument constructor leaves the selector, listener and
     * validator null and the window at 0.
     */
    private String selector;
    private nEventListener listener;
    private nMessageValidator validator;
    /**
     * Every constructor without a window argument stores 0. nQueueSyncTransactionReader replaces a
     * 0 window with 10 when it is constructed.
     */
    private int window;

    /**
     * Create an nQueueReaderContext with no listener or selector
     */
    public nQueueReaderContext()
    {
    }

    /**
     * Create a nQueueReaderContext with the specified selector
     * 
     * @param selector the selector to use
     */
    public nQueueReaderContext(String selector)
    {
        this(null, selector, 0);
    }

    /**
     * Create a nQueueReaderContext with the specified listener
     * 
     * @param listener the listener to use
     */
    public nQueueReaderContext(nEventListener listener)
    {
        this(listener, null, 0);
    }

    /**
     * Create a nQueueReaderContext with the specified listener and window size
     * 
     * @param listener the listener to use
     * @param window the window size to use
     */
    public nQueueReaderContext(nEventListener listener, int window)
    {
        this(listener, null, window);
    }

    /**
     * Create a nQueueReaderContext with the specified listener and selector
     * 
     * @param listener the listener to use
     * @param selector the selector to use
     */
    public nQueueReaderContext(nEventListener listener, String selector)
    {
        this(listener, selector, 0);
    }

    /**
     * Create a nQueueReaderContext with the specified listener, selector and
     * window size
     * 
     * @param listener the listener to use
     * @param selector the selector to use
     * @param window the window size to use
     */
    public nQueueReaderContext(nEventListener listener, String selector, int window)
    {
        // No validator is set here, so it stays null. Only the nSignedEventListener constructors
        // set one.
        this.listener = listener;
        this.selector = selector;
        this.window = window;
    }

    /**
     * Create a nQueueReaderContext with the specified listener and validator
     * 
     * @param listener the listener to use
     * @param validator the message validator
     */
    public nQueueReaderContext(nSignedEventListener listener, nMessageValidator validator)
    {
      this(listener, validator, null, 0);
    }
    
    /**
     * Create a nQueueReaderContext with the specified listener, validator and window size
     * 
     * @param listener the listener to use
     * @param validator the message validator
     * @param window the window size to use
     */
    public nQueueReaderContext(nSignedEventListener listener, nMessageValidator validator, int window)
    {
      this(listener, validator, null, window);
    }
    
    /**
     * Create a nQueueReaderContext with the specified listener, validator, selector
     * 
     * @param listener the listener to use
     * @param validator the message validator
     * @param selector the selector to use
     */
    public nQueueReaderContext(nSignedEventListener listener, nMessageValidator validator, String selector)
    {
      this(listener, validator, selector, 0);
    }
        
    /**
     * Create a nQueueReaderContext with the specified listener, validator, selector and window size
     * 
     * @param listener the listener to use
     * @param validator the message validator
     * @param selector the selector to use
     * @param window the window size to use
     */
    public nQueueReaderContext(nSignedEventListener listener, nMessageValidator validator, String selector, int window)
    {
      // The signed listener is stored in the plain listener field, so getListener returns it typed
      // as nEventListener.
      this.listener = listener;
      this.validator = validator;
      this.selector = selector;
      this.window = window;
    }
    
    /**
     * Return the selector in use
     * 
     * @return the selector
     */
    public String getSelector()
    {
        return selector;
    }

    /**
     * Set the selector to use
     * 
     * @param selector the selector to set
     */
    public void setSelector(String selector)
    {
        this.selector = selector;
    }

    /**
     * Get the listener in use
     * 
     * @return the listener 
     */
    public nEventListener getListener()
    {
        return listener;
    }

    /**
     * Set the listener to use
     * 
     * @param listener the listener to set
     */
    public void setListener(nEventListener listener)
    {
        // Replacing the listener leaves the validator and selector unchanged.
        this.listener = listener;
    }

    /**
     * Returns the current validator
     * 
     * @return the current validator
     */
    public nMessageValidator getValidator()
    {
      return validator;
    }
    
    /**
     * Sets the message validator
     * 
     * @param validator the message validator
     */
    public void setValidator(nMessageValidator validator)
    {
      this.validator = validator;
    }
    
    /**
     * Return the window size in use
     * 
     * @return the window size
     */
    public int getWindow()
    {
        return window;
    }

    /**
     * Set the window size to use
     * 
     * @param window the window size
     */
    public void setWindow(int window)
    {
        // There is no range check, so zero and negative values are stored as given.
        this.window = window;
    }

}
