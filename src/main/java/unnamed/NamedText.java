package unnamed;

final class NamedText
  extends Record
{
  NamedText(XmlNode node, String text)
  {
    source = "";
    parse(text);
  }
}
