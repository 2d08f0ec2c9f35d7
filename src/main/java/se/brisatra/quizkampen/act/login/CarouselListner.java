package se.brisatra.quizkampen.act.login;

import se.brisatra.quizkampen.helpers.QkLanguage;

/**
 * Told which language the carousel has centred.
 */
public interface CarouselListner {
    void onItemSelcted(QkLanguage language);
}
