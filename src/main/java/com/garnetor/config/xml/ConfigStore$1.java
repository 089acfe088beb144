/*
 * Declares an empty package-private class with no members or behaviour.
 */
package com.garnetor.config.xml;

class ConfigStore$1
{

}
