package com.ibm.team.datawarehouse.service.internal;

import com.ibm.team.datawarehouse.service.etl.IEtlData;
import com.ibm.team.repository.common.LogFactory;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Tracks IEtlData implementations contributed to the plugin's "etlData" extension point, keyed by
 * their name attribute. Adding an extension wraps its single extensionService child in a
 * descriptor, starts it and stores it. Removing one takes the descriptor out of the map and stops
 * it. getEtlData resolves every stored descriptor into its implementation. All map access goes
 * through lock because extension events and readers may arrive on different threads.
 */
public class EtlDataRegistry extends ExtensionRegistryReader<String>{
	private Map<String, IExtensionServiceElementDescriptor<IEtlData>> data = new HashMap<String, IExtensionServiceElementDescriptor<IEtlData>>();
	private final Object lock = new Object();
	
	private static final String EXTENSION_POINT_ID = "etlData";
    private static final String PLUGIN_NAME = "com.ibm.team.datawarehouse.service";
    private static final String NAME = "EtlData";
    private static final String ATTRIBUTE_NAME = "name";

    protected EtlDataRegistry() {
    	super(PLUGIN_NAME, EXTENSION_POINT_ID);    	
    }

	/**
	 * Returns a new map on each call, so callers can change it freely. A name whose implementation
	 * fails to resolve is logged and left out instead of failing the whole call.
	 */
	public Map<String, IEtlData> getEtlData() {
		Map<String, IEtlData> retData = new HashMap<String, IEtlData>();
		
		synchronized (lock) {
			for(String name : data.keySet()) {
				try {
					retData.put(name, data.get(name).getImplementation());
				} catch (Exception e) {
					getLog().error(e);
				}
			}
		}
		
		return retData;
	}
    
	@Override
	protected String handleExtensionAdded(IConfigurationElement element) {
		// Elements not named EtlData are ignored and produce null.
		if (element.getName().equals(NAME)) {
			String name  = element.getAttribute(ATTRIBUTE_NAME);
			IConfigurationElement[]  elements = element.getChildren("extensionService");
			// only one name and implementation per name.
			if (elements.length == 1) {
				IConfigurationElement child = elements[0];
				
                IExtensionServiceElementDescriptor<IEtlData> extensionServiceElement = new ExtensionServiceElementDescriptor(
                		child, IEtlData.class);
                try {
                	// A failed start is only logged; the descriptor is still stored and can be
                	// resolved later.
                	extensionServiceElement.start();
                } catch (Exception e) {
					getLog().error(e);
				}
    			synchronized (lock) {
    				data.put(name, extensionServiceElement);
    			}
			}			
			// The removal handler uses its id argument as the map key, so this name must match the
			// key used in put.
			return name;
		}
		return null;
	}
	
	@Override
    protected void handleExtensionRemoved(IConfigurationElement element, String id) {
    	if (element.getName().equals(NAME)) {
			IExtensionServiceElementDescriptor<IEtlData> descriptor = null;
    		synchronized (lock) {
    			// The descriptor is taken out under the lock, but stop runs after the lock is
    			// released, so a slow stop does not block readers.
    			descriptor = data.remove(id);
			}
    		if (descriptor != null) {
    			try {
    				descriptor.stop();
    			} catch (Exception e) {
    				getLog().error(e);
    			}
    		}
    	}
    }
	private static Log getLog() {
        return LogFactory.getLog("com.ibm.team.datawarehouse"); //$NON-NLS-1$
    }
}
