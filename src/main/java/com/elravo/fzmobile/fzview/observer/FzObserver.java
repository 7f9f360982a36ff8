package com.elravo.fzmobile.fzview.observer;

/**
 * Observer of FzObservableImpl: b(int) events count, b(String) user data, a(String, int) user
 * reward, e() show, f() hide, g() offer hide, h() offer show.
 */
public interface a_2 {
    void b(int events);

    void b(String userData);

    void a(String offerId, int userReward);

    void e();

    void f();

    void g();

    void h();
}
