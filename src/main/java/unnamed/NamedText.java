/*
 * Builds a Record with an empty namespace and the given name.
 */
package unnamed;

final class NamedText
  extends Record
{
  NamedText(XmlNode node, String name)
  {
    namespace = "";
    setName(name);
  }
}
