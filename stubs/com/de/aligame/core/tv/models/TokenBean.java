// Stand-in for the TV platform core SDK's consume-token model (outside library
// com.de.aligame.core.tv.models); the app only names the type.
package com.de.aligame.core.tv.models;

public class TokenBean {
}
