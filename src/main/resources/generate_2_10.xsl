<?xml version="1.0" encoding="UTF-8"?>
<!--
    Generates the JAPC/FESA glue of a FESA 2.10 descriptor: one Java source holding the names of its
    properties and fields as constants. The task hands the processor no -OUT, so the source is written
    with Xalan's redirect extension, which also creates the missing package folders.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
        xmlns:redirect="http://xml.apache.org/xalan/redirect" extension-element-prefixes="redirect">

    <xsl:output method="text"/>

    <!-- Directory where the glue is written, passed by the task. -->
    <xsl:param name="outputDir"/>

    <!-- Set by the task in standalone mode, where the glue carries the field types itself. -->
    <xsl:variable name="standalone" select="system-property('japc.fesa.gen.standalone') = 'true'"/>

    <xsl:variable name="lower" select="'abcdefghijklmnopqrstuvwxyz'"/>
    <xsl:variable name="upper" select="'ABCDEFGHIJKLMNOPQRSTUVWXYZ'"/>
    <xsl:variable name="constant" select="'    public static final String '"/>

    <xsl:template match="/equipment-model">
        <xsl:variable name="class" select="information/class-name"/>
        <redirect:write file="{$outputDir}/cern/fesa/japc/glue/{$class}.java">
            <xsl:value-of select="concat('package cern.fesa.japc.glue;&#10;&#10;/**&#10; * Generated JAPC/FESA glue of the FESA class ',
                    $class, '.&#10; */&#10;public final class ', $class, ' {&#10;')"/>
            <!-- The only line that differs from generate_2_9.xsl: 2.10 descriptors carry their version. -->
            <xsl:value-of select="concat($constant, 'FESA_VERSION = &quot;', @fwk-version, '&quot;;&#10;')"/>
            <xsl:for-each select="interface/property">
                <xsl:variable name="property" select="translate(@name, $lower, $upper)"/>
                <xsl:value-of select="concat($constant, $property, ' = &quot;', @name, '&quot;;&#10;')"/>
                <xsl:for-each select="field">
                    <xsl:variable name="field" select="concat($property, '_', translate(@name, $lower, $upper))"/>
                    <xsl:value-of select="concat($constant, $field, ' = &quot;', @name, '&quot;;&#10;')"/>
                    <xsl:if test="$standalone">
                        <xsl:value-of select="concat($constant, $field, '_TYPE = &quot;', @type, '&quot;;&#10;')"/>
                    </xsl:if>
                </xsl:for-each>
            </xsl:for-each>
            <xsl:text>}&#10;</xsl:text>
        </redirect:write>
    </xsl:template>

</xsl:stylesheet>
