/*
 * Keeps configuration saved by calling the Configurator's flush on a schedule and, optionally,
 * once when the JVM shuts down. load reads savingPeriod and shutdownHook from the narrowed config
 * and subscribes to its changes. init, which depends on those fields already being set, starts a
 * daemon flush thread and may register a shutdown hook. propertyChange applies later changes to
 * both settings by restarting the thread or adding or removing the hook. destroy stops the thread
 * and unsubscribes. The running and savingPeriod fields are shared with the flush thread, which
 * reads them on every pass.
 */
package com.garnetor.config.xml;

import com.garnetor.debug.Category;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.Module;

public class ConfigStore implements Module, PropertyChangeListener
{
    private static final Category log =
            Category.getCategory( "com.garnetor.config.xml.ConfigStore" );

    private Configurable config;

    /**
     * Minus one or zero means no periodic flushing; a positive value is the pause in milliseconds
     * between flushes.
     */
    private int savingPeriod = -1;
    private boolean shutdownHook = false;

    private Thread configStoreThread;
    private Thread shutdownHookThread;
    
    /**
     * Loop condition of ConfigStoreThread; stop() and a non-positive savingPeriod change clear it
     * so the loop ends after its current pass.
     */
    private boolean running = true;


    public void load( Configurable config )
    {
        ConfigStoreConfig configStoreConfig = (ConfigStoreConfig) config.narrow(ConfigStoreConfig.class);
        
        // Each setting falls back to its off value with a warning when its getter throws, so a
        // missing entry does not abort loading.
        try{
            savingPeriod = configStoreConfig.getSavingPeriod();
        }catch(Exception e){
            log.warn("Config does not contain savingPeriod for configStore "+config.getName());
            savingPeriod = -1;
        }

        try{
            shutdownHook = configStoreConfig.getShutdownHook();
        }catch(Exception e){
            log.warn("Config does not contain shutdownHook for configStore "+config.getName());
            shutdownHook = false;
        }
        
        // propertyChange uses config.getName() in its warnings, so it depends on this field being
        // set.
        config.addPropertyChangeListener( this );
        this.config = config;
    }


    public void init() { start(); }

    public void destroy()
    {
        // a store whose init() never ran (a runtime start that failed before it) has nothing to stop
        if( configStoreThread != null )
            stop();
        savingPeriod = -1;
        shutdownHook = false;

        if (config != null)
        {
            config.removePropertyChangeListener( this );
            config = null;
        }
    }

    private void start()
    {
        try
        {
            log.info( "Starting configStore with savingPeriod "+savingPeriod );
            if( shutdownHook )
            {
                shutdownHookThread = new ShutdownHookThread( this );
                Runtime.getRuntime().addShutdownHook( shutdownHookThread );
            }

            // The thread is created even when it is not started, because propertyChange later
            // calls isAlive() on it. For example, with savingPeriod 0 it stays unstarted; a change
            // to 5000 finds it not alive and starts a fresh thread.
            configStoreThread = new ConfigStoreThread( this );
            configStoreThread.setDaemon( true );
            running = true;
            // Start thread immediately if needed
            if (savingPeriod>0)
                configStoreThread.start();
        }
        catch( Exception e )
        {
            throw new RuntimeWrappedException( e );
        }
    }

    private void stop()
    {
        try
        {
            log.info( "Stopping configStore thread" );
            // Errors from removal, such as a shutdown already under way, are ignored so stopping
            // continues.
            if( shutdownHook )
            {
                try{ Runtime.getRuntime().removeShutdownHook( shutdownHookThread ); } catch( Exception e ) {}
                shutdownHookThread = null;
            }

            // Cleared before the interrupt so the woken thread sees false and leaves its loop;
            // join then waits for any flush in progress to finish.
            running = false;
            
            configStoreThread.interrupt();
            try{ configStoreThread.join(); }catch(InterruptedException e){}
            configStoreThread = null;
        }
        catch( Exception e )
        {
            throw new RuntimeWrappedException( e );
        }
    }


    public void propertyChange( PropertyChangeEvent e )
    {
        // manage savingPeriod
        if( e.getPropertyName().equals( "savingPeriod" ) ){
            
            // A null new value is treated as a missing setting: the period becomes -1 and the
            // flush loop is told to stop.
            int savingPeriod = -1;
            if( e.getNewValue() == null ) log.warn("Config does not contain savingPeriod for configStore "+config.getName());
            else savingPeriod = ((Integer)e.getNewValue()).intValue();
            this.savingPeriod = savingPeriod;
            log.info( "SavingPeriod was changed to: "+e.getNewValue() );
            
            if( this.savingPeriod > 0 ){
                 // Set before any restart so the new thread enters its loop.
                 running = true;
                 if( !configStoreThread.isAlive()  ) {
                    // a finished thread cannot be started again
                    configStoreThread = new ConfigStoreThread( this );
                    configStoreThread.setDaemon( true );
                    configStoreThread.start();
                }
            }else{
                running = false;
            }
        }

        // manage shutdownHook
        if( e.getPropertyName().equals( "shutdownHook" ) )
        {
            boolean shutdownHook = false;
            if( e.getNewValue() == null ) log.warn("Config does not contain shutdownHook for configStore "+config.getName());
            else{
                shutdownHook = ((Boolean)e.getNewValue()).booleanValue();
                // Only a real change acts: true to false removes the hook, false to true adds it.
                // Repeating the same value does nothing, which avoids registering one hook object
                // twice.
                if( !shutdownHook && this.shutdownHook )
                {
                    try{ Runtime.getRuntime().removeShutdownHook( shutdownHookThread ); } catch( Exception ee ) {}
                    shutdownHookThread = null;
                }else if( shutdownHook && !this.shutdownHook ){
                    if ( shutdownHookThread == null ) shutdownHookThread = new ShutdownHookThread( this );
                    Runtime.getRuntime().addShutdownHook( shutdownHookThread );
                }
            }
            this.shutdownHook = shutdownHook;
            log.info( "ShutdownHoog was changed to: "+e.getNewValue() );
        }
    }


    /**
     * Looks up the Configurator once, then flushes and sleeps while running is set, reading
     * savingPeriod again on every pass so a change takes effect on the next cycle.
     */
    private static class ConfigStoreThread extends Thread
    {
        private final ConfigStore store;

        private ConfigStoreThread( ConfigStore configStore )
        {
            this.store = configStore;
        }

        public void run()
        {
            org.garnetor.config.Configurator configurator = (org.garnetor.config.Configurator) Context.getInstance( "org.garnetor.config.Configurator" );

            while (store.running){
                if( store.savingPeriod > 0 )
                {
                    configurator.flush();
                    // An interrupt only cuts the sleep short; the loop then rechecks running.
                    try{ Thread.sleep( store.savingPeriod ); }catch( InterruptedException e ){}
                }
            }
        }
    }

    private static class ShutdownHookThread extends Thread
    {
        private final ConfigStore store;

        private ShutdownHookThread( ConfigStore store )
        {
            this.store = store;
        }

        /**
         * Performs a single flush when the JVM runs shutdown hooks.
         */
        public void run()
        {
            org.garnetor.config.Configurator configurator = (org.garnetor.config.Configurator) Context.getInstance( "org.garnetor.config.Configurator" );
            configurator.flush();
        }
    }

}
