package com.selsalix.motionvibe

@Suppress("EnumEntryName")
enum class Flavor {
    motionvibe, clubcenter, villasport, healthtrax, mayfair, merritgoogle, wac, ymcahonolulu, ymcaaustin,
    transformationsfitness, ymcaoldcolony, ymcafoothills, ymcamarshall, ymcakeenefamily, ymcainlandnw,
    fitnessedge, focusonfitness, newmilford, jccweinstein, kohlsfitness, rockcreek, ironboundgym, jccns,
    ymcakalamazoo, ymcamontclair, ymcaracinefamily, ymcaacrc, ymcamankatofamily, ymcahopkinsville,
    ymcanorthwestern, ymcahampshire, galterlifecenter, ymcariverbrook, ymcametronorth, nasastarport,
    goldsbangor, ymcawestportweston, xtremefitnesssolutions, ymcagallatinvalley, yvibe, ymcabrbooking,
    fitnessformula, cambridgegroup;

    companion object {
        /** The build's flavour; a var so that a test can pick another. */
        var flavor: Flavor = valueOf(BuildConfig.FLAVOR)

        /** The network-wide app, as opposed to one club's own. */
        val isMainFlavours: Boolean
            get() = flavor == motionvibe
    }
}
