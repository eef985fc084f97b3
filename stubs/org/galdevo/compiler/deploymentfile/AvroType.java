// Stands in for the host server's deployment <avro> element: the namespace of the record schemas.
package org.galdevo.compiler.deploymentfile;

public class AvroType {
    protected String namespace;

    public String getNamespace() { return namespace; }

    public void setNamespace(String value) { namespace = value; }
}
