/**
 * Wraps a Sampler with a mode, seed, scale and optional table, caching the sample at 0,0.
 */
public final class ValueSampler {
    private int mode ;

    Sampler sampler;
    private int seed;
    private int table[];
    int defaultX;
    int defaultY;
    private int scale;
    int cached;

    private void recompute()
    {
        // Batch mode brackets the cached sample and the timer is reset first.
        Sampler.setBatchMode(true);
        Platform.resetTimer();
        cached = sample(0, 0);
        Sampler.setBatchMode(false);
    }

    public ValueSampler(int table[])
    {
        mode = 0;
        sampler = Defaults.getSampler();
        this.table = table;
        setMode(5);
        recompute();
    }

    public ValueSampler(int seed,int mode)
    {
        this.mode = 0;
        sampler = Defaults.getSampler();
        setSeed(seed);
        setMode(mode);
        recompute();
    }

    public ValueSampler()
    {
        this.mode = 0;
        sampler = Defaults.getSampler();
    }

    public final int sample(int x, int y)
    {
        int value = 0;
        if (sampler != null)
        {
            // -1 in either coordinate selects the stored default for that axis.
            if (x == -1)
            {
                x = defaultX;
            }
            if (y == -1)
            {
                y = defaultY;
            }
            // Modes 1 to 7 pick a sampler function; 0 and anything else use linear. Without a
            // sampler the result is 0.
            switch (mode)
            {
                case 1:
                    value = sampler.sampleCosine(seed, x, y, scale);
                    break;
                case 2:
                    value = sampler.sampleFlat( x, y, scale);
                    break;
                case 3:
                    value = sampler.sampleCubic(seed, x, y, scale);
                    break;
                case 4:
                    value = sampler.sampleNoise(seed, x, y, scale);
                    break;
                case 5:
                    value = sampler.sampleTable(table, x, y, scale);
                    break;
                case 6:
                    value = sampler.sampleSine(seed, x, y, scale);
                    break;
                case 7:
                    value = sampler.sampleStep(seed, x, y, scale);
                    break;
                default:
                    value = sampler.sampleLinear(seed, x, y, scale);
                    break;
            }
        }
        return value;
    }

    public final void setSampler(Sampler sampler1)
    {
        if (sampler != sampler1)
        {
            sampler = sampler1;
        }
    }

    public final void setSeed(int seed1)
    {
        if (seed != seed1)
        {
            seed = seed1;
            // Only the seed change recomputes the cache; mode and scale changes do not.
            recompute();
        }
    }

    private void setMode(int mode1)
    {
        if (mode != mode1)
        {
            mode = mode1;
        }
    }

    public final void setScale(int scale1)
    {
        if (scale != scale1)
        {
            scale = scale1;
        }
    }
}
