/*
 * Declares a repository that loads WSDL Definitions by URL, optionally with validation and
 * Properties, and finds services, ports by port type and the WSDL URL of a port. PortInfo is a
 * value record of port name, service QName and URL. ServiceInfo pairs a Definition with one of its
 * Services, either given directly or loaded on first use through the repository registered in
 * Context. Config carries the list of WSDL URLs.
 */
package org.garnetor.wasp.wsdl;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Properties;

import javax.wsdl.Definition;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.xml.namespace.QName;

import org.garnetor.wasp.Context;
import org.xml.sax.SAXException;

public interface WSDLRepository {
    public Definition getDefinition(String wsdlUrl) throws MalformedURLException, IOException, SAXException,
            WSDLException;

    public Definition getDefinition(String wsdlUrl, boolean enableValidation) throws MalformedURLException,
            IOException, SAXException, WSDLException;

    public Definition getDefinition(String reason, Properties properties) throws MalformedURLException, IOException,
            SAXException, WSDLException;

    public Definition getDefinition(String wsdlUrl, boolean enableValidation, Properties properties)
            throws MalformedURLException, IOException, SAXException, WSDLException;

    public ServiceInfo findService(QName serviceQName);

    public PortInfo[] findPortByPortType(QName portType);

    public String findWSDLUrlByPort(String portName, QName serviceQName);

    public class PortInfo {
        private String portName;
        private QName serviceQName;
        private String wsdlUrl;

        public PortInfo(String portName, QName serviceQName, String wsdlUrl) {
            this.portName = portName;
            this.serviceQName = serviceQName;
            this.wsdlUrl = wsdlUrl;
        }

        /**
         * The getters map null fields to empty values, so equals and hashCode never see null; a
         * null port name equals an empty one.
         */
        public String getPortName() {
            return (portName == null) ? "" : portName;
        }

        public void setPortName(String portName) {
            this.portName = portName;
        }

        private final static QName EMPTY_QNAME = new QName("", "");

        public QName getServiceQName() {
            return (serviceQName == null) ? EMPTY_QNAME : serviceQName;
        }

        public void setServiceQName(QName serviceQName) {
            this.serviceQName = serviceQName;
        }

        public String getWSDLUrl() {
            return (wsdlUrl == null) ? "" : wsdlUrl;
        }

        public void setWSDLUrl(String wsdlUrl) {
            this.wsdlUrl = wsdlUrl;
        }

        /**
         * Caches the hash, with -1 meaning not yet computed; it is filled on the first hashCode
         * call and reused afterward.
         */
        private int hCode = -1;

        public int hashCode() {
            if (hCode == -1) {
                hCode = getPortName().hashCode() ^ getServiceQName().hashCode();
            }
            return hCode;
        }

        public boolean equals(Object toCmp) {
            if (!(toCmp instanceof PortInfo)) {
                return false;
            }
            PortInfo portInfo = (PortInfo) toCmp;
            // Equality uses only port name and service QName, so two PortInfos naming the same
            // port with different WSDL URLs are equal.
            return getPortName().equals(portInfo.getPortName())
                    && getServiceQName().equals(portInfo.getServiceQName());
        }

        public String toString() {
            // Unlike the getters, this prints the raw fields, so a null field shows as null.
            return new StringBuffer().append("portName='").append(portName).append("' serviceQName='")
                    .append(serviceQName).append("' wsdlUrl='").append(wsdlUrl).append("'").toString();
        }
    }

    public class ServiceInfo {
        private Definition definition;
        private Service service;
        private String definitionURL;
        private QName serviceName;

        public ServiceInfo(Definition definition, Service service) {
            this.definition = definition;
            this.service = service;
        }

        public ServiceInfo(String definitionURL, QName serviceName) {
            this.definitionURL = definitionURL;
            this.serviceName = serviceName;
        }

        /**
         * Loading happens only when no definition is held and both URL and service name are set,
         * which only the second constructor provides.
         */
        public Definition getDefinition() {
            if (definition == null && definitionURL != null && serviceName != null) {
                WSDLRepository wsdlRepo = (WSDLRepository) Context.getInstance("org.garnetor.wasp.wsdl.WSDLRepository");
                try {
                    // The definition is stored before the service is resolved, so if the service
                    // is missing, a later call skips loading and returns that definition.
                    definition = wsdlRepo.getDefinition(definitionURL);
                    service = definition.getService(serviceName);
                    // This is thrown inside the try, so the catch rewraps it and the caller sees
                    // "Wrong WSDL: java.lang.RuntimeException: Cannot find service ...".
                    if (service == null) {
                        throw new RuntimeException(new StringBuffer().append("Cannot find service ").append(serviceName)
                                .append(" in WSDL!").toString());
                    }
                } catch (Exception e) {
                    throw new RuntimeException(new StringBuffer().append("Wrong WSDL: ").append(
                            e.getClass().getName()).append(": ").append(e.getMessage()).toString());
                }
            }
            return definition;
        }

        public void setDefinition(Definition definition) {
            this.definition = definition;
        }

        /**
         * Does not trigger loading; with the URL constructor this stays null until getDefinition
         * has run.
         */
        public Service getService() {
            return service;
        }

        public void setService(Service service) {
            this.service = service;
        }
    }

    public interface Config {
        public String[] getWSDLUrls();

        public void setWSDLUrls(String[] urls);
    }
}
