/*
 * Bundled model of a black box opened without a project: logistic growth of a population
 * towards the capacity, with the growth rate on a slider. Written in the form the schema
 * writer gives a project's model.
 */
defineSchema("main", {
    specifies: "Capsule",
    methods: {
    },
    components: {
        Population : {
            specifies: "Stock",
            nonNegative: true,
            history: 100,
            initial: 10,
        },
        growth : {
            specifies: "Flow",
            output: "Population",
            biflow: false,
            uniflow: true,
            exp: function(){return this.rate * this.Population * (1 - this.Population / this.capacity)},
        },
        capacity : {
            specifies: "Term",
            exp: function(){return CAPACITY},
        },
        rate : {
            specifies: "Slider",
            properties: __props__["main"]["rate"],
        },
    },
    topsort: ['Population','capacity'],
});
