package com.ibm.team.datawarehouse.service;

/**
 * Extension service id for extensions of data warehouses against the Jazz platform.
 * <p>
 * Note: Clients may extend this interface, but it is recommended to pick from the 
 * more specialized sub-interfaces if an appropriate one exists in order to maximize
 * the likelihood of future upgrade compatibility.
 * </p>
 */
public interface IExtensionService {
}
