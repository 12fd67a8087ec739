/*
 * Caches the allowed roles for each service URL in the "ServiceAcl" namespace, loading them
 * through a service ACL business object on a miss.
 */
package com.vs.eva.gaelibrary.cache;

import com.eva.base.cache.IServiceAclCache;
import com.eva.base.logger.Logger;
import com.eva.base.logger.LoggerFactory;
import com.eva.base.service.acl.IServiceAclBL;
import com.eva.base.service.acl.ServiceAcl;
import com.eva.base.service.acl.ServiceAclBL;

import java.util.List;

public class ServiceAclCache extends GAECache<String, List<String>> implements IServiceAclCache {

    private Logger				LOGGER	= LoggerFactory.getLogger(ServiceAclCache.class);

    private final IServiceAclBL	serviceAclBL;

    public ServiceAclCache() {
        this(new ServiceAclBL());
        LOGGER.debug("Constructed default ServiceAcl cache");
    }

    public ServiceAclCache(IServiceAclBL serviceAclBL) {

        super(ServiceAcl.class.getSimpleName());

        this.serviceAclBL = serviceAclBL;

        this.LOGGER.debug("Constructed TaskHandler cache");
    }

    @Override
    protected List<String> query(String key) {

        this.LOGGER.debug("Retrieving service acl for the key::" + key);

        // The cache key is matched against the url field of stored ServiceAcl records.
        ServiceAcl serviceAcl = this.serviceAclBL.getByField("url", key);

        if (null == serviceAcl) {
            this.LOGGER.info("ServiceAcl is not available for the key::" + key);
            // A missing ACL yields null, which GAECache does not store, so the next lookup for
            // this URL queries again.
            return null;
        }

        return serviceAcl.getAllowedRoles();
    }

}
