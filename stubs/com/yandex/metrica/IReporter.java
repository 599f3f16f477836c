// Stand-in for AppMetrica's IReporter: only the type is used by the app, so it has no members.
package com.yandex.metrica;

public interface IReporter {
}
