// The interface the main canvas implements; the canvas uses nothing from it.
interface Scene
{
}
